/*
 * Turns an XML batch document into a list of entity actions, runs them, and returns a result
 * listing them. process checks the root element and its id. createActions then walks the children,
 * descending one level into list wrappers such as userList, and asks BatchActionAdapterFactory for
 * one action per entity element. performActions runs the actions in order. Every action is built
 * before any is performed, so a format error anywhere aborts the batch with nothing executed,
 * while a failure during execution is only recorded on that action.
 */
package cz.talretro.net.server.services.rest.batch;

import cz.talretro.net.server.services.rest.batch.action.BatchEntityAction;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserAccessInfo;
import cz.talretro.vo.UserInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Batch processor able to process XML input.
 *
 */
public class XmlBatchProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(XmlBatchProcessor.class);
	
	/**
	 * associated REST API
	 */
	public static final String API_NAME = "Batch API";
	
	/**
	 * Required local name of the document element; process rejects any other root.
	 */
	private static final String FLEXIBEE_BATCH_ELEM = "flexibee-batch";
	/**
	 * Attribute on each entity element naming its action; an absent attribute reads as an empty
	 * string and means create-update.
	 */
	private static final String ACTION_ATTR = "action";

	/**
	 * Parent container given to every BatchActionAdapterFactory this processor creates, one
	 * factory per createActions call.
	 */
	private final FlexiContainer fc;

	/**
	 * Carries the offending lower-cased action value as the message, so createActions can quote
	 * it.
	 */
	private static class UnknownActionTypeException extends Exception {
		private static final long serialVersionUID = 6159346684298045474L;

		public UnknownActionTypeException(String value) {
			super(value);
		}

		public String getValue() {
			return getMessage();
		}
	}

	/**
	 * Has no message; createActions adds the element position and tag name when it rewraps it.
	 */
	private static class UnknownEntityTypeException extends Exception {
		private static final long serialVersionUID = -6733003161896127137L;
	}

	/**
	 * Action type for the entity (batch API element)
	 */
	public enum ActionType {
		CREATE_UPDATE("create-update"), CREATE_ONLY("create-only"), 
		DELETE("delete");

		private String value;

		private ActionType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

        /**
         * Gets an action type by its value.
         * 
         * @param value name of the action type
         * @param defaultAction default action to return when empty action string is given
         * @return {@link ActionType} the value instance
         * @throws UnknownActionTypeException when unknown action type name given
         */
		public static ActionType getByValue(String value, ActionType defaultAction) throws UnknownActionTypeException {
			// Null or empty input (an absent attribute gives empty) returns the caller's default,
			// which createActions sets to CREATE_UPDATE.
			if (StringUtils.isEmpty(value)) {
				return defaultAction;
			} else if (CREATE_UPDATE.getValue().equals(value.toLowerCase())) {
				return CREATE_UPDATE;
			} else if (CREATE_ONLY.getValue().equals(value.toLowerCase())) {
				return CREATE_ONLY;
			} else if (DELETE.getValue().equals(value.toLowerCase())) {
				return DELETE;
			} else {
				throw new UnknownActionTypeException(value.toLowerCase());
			}
		}
	};

	/**
	 * Entity type for batch API
	 */
	public enum EntityType {
		/**
		 * idAttrName is the name BatchActionAdapterFactory looks up, either as a single child
		 * element or as an attribute of the entity element.
		 */
		USER("user", "userList", "username", UserInfo.class),
		COMPANY("company", "companyList", "id", DatabaseInfo.class),
		ACCESS_LIST("accessList", "accessLists", "user", UserAccessInfo.class);

		private String tagName, wrapperTagName, idAttrName;
		private Class<?> entityClass;

		private EntityType(String tagName, String wrapperTagName, String idAttrName, Class<?> entityClass) {
			this.tagName = tagName;
			this.wrapperTagName = wrapperTagName;
			this.idAttrName = idAttrName;
			this.entityClass = entityClass;
		}

		public String getTagName() {
			return tagName;
		}

		public String getWrapperTagName() {
			return wrapperTagName;
		}

		public String getIdAttrName() {
			return idAttrName;
		}

		public Class<?> getEntityClass() {
			return entityClass;
		}

		/**
		 * Gets the entity type based on its element tag name.
		 * @param tagName element tag name
		 * @return {@link EntityType} type
		 * @throws UnknownEntityTypeException if no such type found
		 */
		public static EntityType getByTagName(String tagName) throws UnknownEntityTypeException {
			// Exact, case-sensitive comparison against each constant's tag name, in declaration
			// order.
			for (EntityType type : values()) {
				if (type.getTagName().equals(tagName)) {
					return type;
				}
			}
			throw new UnknownEntityTypeException();
		}

		/**
		 * Gets entity type matching given XML wrapper element (e.g. {@code userList} for {@link #USER}).
		 * @param actionElem the wrapper element
		 * @return {@link EntityType} type, or {@code null} if the wrapper element is unknown
		 */
		public static EntityType getByWrapperElement(Element actionElem) {
			String tagName = actionElem.getTagName();
			for (EntityType type : values()) {
				if (type.getWrapperTagName().equals(tagName)) {
					return type;
				}
			}
			// null marks a plain entity element rather than a wrapper, so createActions falls
			// through to the tag-name lookup.
			return null;
		}
	}

	public XmlBatchProcessor(FlexiContainer container) {
		this.fc = container;
	}

	/**
	 * Process batch given by XML content.
	 *
	 * @param batchXml XML batch description
	 * @return {@link XmlBatchResultInfo} result info
	 * @throws BatchException when processing failed
	 */
	public XmlBatchResultInfo process(byte[] batchXml) throws BatchException {
		try {
			Document doc = WSXMLLoader.getDOM(new ByteArrayInputStream(batchXml), true);
			Element batch = doc.getDocumentElement();
			if (!FLEXIBEE_BATCH_ELEM.equals(batch.getLocalName())) {
				throw new XmlBatchFormatException(String.format("Unexpected batch element '%s' (instead of '%s')", batch.getLocalName(), FLEXIBEE_BATCH_ELEM));
			}
			// getAttribute returns an empty string for an absent attribute, so the emptiness check
			// covers both a missing and a blank id.
			String batchId = batch.getAttribute("id");
			if (StringUtils.isEmpty(batchId)) {
				throw new XmlBatchFormatException("Batch hasn't id specified");
			}
			// A null entityList marks the top level, the only place where wrapper elements are
			// recognised.
			List<BatchEntityAction> actions = performActions(createActions(batchId, batch.getChildNodes(), null));
			return new XmlBatchResultInfo(batchId, actions);
		} catch (WSXMLUncorrectException ex) {
			throw new XmlBatchFormatException("Batch with invalid XML format", ex);
		}
	}

	/**
	 * Recursive: entityList is null at top level and is the wrapper's type inside a wrapper; each
	 * call builds its own actions list.
	 */
	private List<BatchEntityAction> createActions(String batchId, NodeList actionElements, EntityType entityList) throws XmlBatchFormatException {
		BatchActionAdapterFactory factory = new BatchActionAdapterFactory(fc);
		
		List<BatchEntityAction> actions = new ArrayList<>();
		for (int i = 0; i < actionElements.getLength(); i++) {
			// Skips text, whitespace and comment nodes between elements.
			if (!(actionElements.item(i) instanceof Element)) {
				continue;
			}
			Element actionElem = (Element) actionElements.item(i);
			// A wrapper nested inside another wrapper is not recognised here; it then fails the
			// tag-name lookup and is reported as an unknown entity type.
			if (null == entityList) {
				EntityType wrappedEntityType = EntityType.getByWrapperElement(actionElem);
				if (wrappedEntityType != null) {
					actions.addAll(createActions(batchId, actionElem.getChildNodes(), wrappedEntityType));
					continue;
				}
			}
			try {
				EntityType entityType = EntityType.getByTagName(actionElem.getTagName());
				// Inside a wrapper only that wrapper's entity type is accepted, e.g. a company
				// element under userList is an error.
				if ((entityList != null) && (entityList != entityType)) {
					throw new XmlBatchFormatException(String.format("Entity '%s' was not expected in list '%s'",
							entityType.getTagName(), entityList.getWrapperTagName()));
				}
				ActionType actionType = ActionType.getByValue(actionElem.getAttribute(ACTION_ATTR), ActionType.CREATE_UPDATE);
				// The factory may throw EntityIdException or JAXBException; each checked failure
				// below becomes an XmlBatchFormatException naming the element's position.
				actions.add(factory.getActionAdapter(entityType, actionType, actionElem));
			} catch (UnknownActionTypeException ex) {
				throw new XmlBatchFormatException(String.format("Unknown action type at %s: %s", getActionContextInfo(actions, actionElem), ex.getValue()));
			} catch (UnknownEntityTypeException ex) {
				throw new XmlBatchFormatException(String.format("Unknown entity type at %s", getActionContextInfo(actions, actionElem)));
			} catch (EntityIdException ex) {
				throw new XmlBatchFormatException(String.format("Entity ID problem at %s: %s", getActionContextInfo(actions, actionElem), ex.getMessage()));
			} catch (JAXBException ex) {
				throw new XmlBatchFormatException(String.format("JAXB exception at %s: %s", getActionContextInfo(actions, actionElem), ex.getMessage()), ex);
			}
		}
		return actions;
	}

	/**
	 * Runs each action independently: an exception is logged and stored on the action through
	 * setFailed, and the loop goes on, so the returned list reports success or failure per action.
	 */
	private List<BatchEntityAction> performActions(List<BatchEntityAction> actions) {
		for (BatchEntityAction action : actions) {
			try {
				action.perform();
			} catch (Exception e) {
				String msg = String.format("XML batch action '%s' failed", action);
				// Runtime exceptions are logged at warn level with their stack trace; checked ones
				// are logged only at debug level.
				if (e instanceof RuntimeException) {
					LOG.warn(msg, e);
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug(msg, e);
					}
				}
				action.setFailed(e);
			}
		}
		return actions;
	}

	private String getActionContextInfo(List<BatchEntityAction> actions, Element actionElem) {
		// The position is one more than the number of actions already built in the current list.
		// For example, after two accepted user elements the third gives "element #3 ('user')".
		// Non-element nodes are not counted, and inside a wrapper the count restarts at 1.
		return String.format("element #%d ('%s')", actions.size() + 1, actionElem.getTagName());
	}
}
