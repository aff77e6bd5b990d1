package cz.talretro.net.server.services.rest.batch;

import cz.talretro.net.server.services.rest.batch.action.BatchEntityAction;
import cz.talretro.net.server.services.rest.batch.action.CreateUpdateCompanyAction;
import cz.talretro.net.server.services.rest.batch.action.CreateUpdateUserAccessAction;
import cz.talretro.net.server.services.rest.batch.action.CreateUpdateUserAction;
import cz.talretro.net.server.services.rest.batch.action.DeleteCompanyAction;
import cz.talretro.net.server.services.rest.batch.action.DeleteUserAccessAction;
import cz.talretro.net.server.services.rest.batch.action.DeleteUserAction;
import cz.talretro.net.server.services.rest.batch.action.NotImplementedBatchAction;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.CompanyAdminInfo;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.UserAccessListInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.UserPasswordInfo;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Factory of batch actions that can be used to retrieve appropriate adapters
 * for the given {@link cz.talretro.net.server.services.rest.batch.XmlBatchProcessor.EntityType EntityType}
 * and {@link cz.talretro.net.server.services.rest.batch.XmlBatchProcessor.ActionType ActionType}.
 *
 */
public class BatchActionAdapterFactory {

	private FlexiContainer flexiContainer;
	
	public BatchActionAdapterFactory(FlexiContainer fc) {
		this.flexiContainer = fc;
	}

	/**
	 * The id is resolved before anything else, so a missing or ambiguous id fails every action
	 * type. This includes CREATE_ONLY, whose placeholder action carries the id.
	 */
	public BatchEntityAction getActionAdapter(XmlBatchProcessor.EntityType entityType, XmlBatchProcessor.ActionType actionType, Element actionElem) throws JAXBException, EntityIdException, XmlBatchFormatException {
		String id = getEntityId(actionElem, entityType.getIdAttrName());
		// Each action gets its own child container holding only its own entities. The container is
		// disposed and removed in finally on every path, so a returned action cannot rely on it
		// afterwards.
		FlexiContainer fc = flexiContainer.createChild();
		try {
			switch (actionType) {
				case DELETE:
					return getDeleteAction(fc, entityType, actionElem);
				case CREATE_UPDATE:
					return getCreateUpdateAction(fc, entityType, actionElem);
				// CREATE_ONLY has no handler yet and shares the default placeholder result.
				case CREATE_ONLY:
				default:
					return new NotImplementedBatchAction(actionType, entityType, id);
			}
		} finally {
			fc.dispose();
			flexiContainer.removeChild(fc);
		}
	}

	private BatchEntityAction getCreateUpdateAction(FlexiContainer fc, XmlBatchProcessor.EntityType entityType, Element actionElem) throws JAXBException, XmlBatchFormatException {
		switch (entityType) {
			case COMPANY:
				// The action element itself is unmarshalled as the entity, while optional extras
				// come from named children.
				fc.addComponent(readEntity(CompanyInfo.class, actionElem));
				// adminUser is optional and is registered only when present; two or more adminUser
				// children raise XmlBatchFormatException.
				CompanyAdminInfo adminUserInfo = readEntity(CompanyAdminInfo.class, actionElem, "adminUser");
				if (adminUserInfo != null) {
					fc.addComponent(adminUserInfo);
				}
				return (BatchEntityAction) fc.createComponent(CreateUpdateCompanyAction.class);
			case USER:
				fc.addComponent(readEntity(UserInfo.class, actionElem));
				UserPasswordInfo passwordInfo = readEntity(UserPasswordInfo.class, actionElem, "password");
				if (passwordInfo != null) {
					fc.addComponent(passwordInfo);
				}
				return (BatchEntityAction) fc.createComponent(CreateUpdateUserAction.class);
			case ACCESS_LIST:
				fc.addComponent(readEntity(UserAccessListInfo.class, actionElem));
				return (BatchEntityAction) fc.createComponent(CreateUpdateUserAccessAction.class);
			default:
				throw new NotImplementedException(String.format("Unknown entity type '%s' for create/update action.", entityType));
		}
	}

	private BatchEntityAction getDeleteAction(FlexiContainer fc, XmlBatchProcessor.EntityType entityType, Element actionElem) throws JAXBException {
		switch (entityType) {
			case COMPANY:
				fc.addComponent(readEntity(CompanyInfo.class, actionElem));
				return (BatchEntityAction) fc.createComponent(DeleteCompanyAction.class);
			case USER:
				fc.addComponent(readEntity(UserInfo.class, actionElem));
				return (BatchEntityAction) fc.createComponent(DeleteUserAction.class);
			case ACCESS_LIST:
				fc.addComponent(readEntity(UserAccessListInfo.class, actionElem));
				return (BatchEntityAction) fc.createComponent(DeleteUserAccessAction.class);
			default:
				throw new NotImplementedException(String.format("Unknown entity type '%s' for delete action.", entityType));
		}
	}

	/**
	 * @param actionElem action element
	 * @param idAttrName name of the {@code id} attribute
	 * @return {@code id} of the entity
	 * @throws EntityIdException if id of the entity is not specified or ambiguous
	 */
	private String getEntityId(Element actionElem, String idAttrName) throws EntityIdException {
		// getElementsByTagName matches all descendants, not just direct children, so an id-named
		// element nested deeper also counts.
		NodeList idElements = actionElem.getElementsByTagName(idAttrName);
		if (idElements.getLength() > 1) {
			throw new EntityIdException("More 'id' elements found.");
		}
		// An id element takes precedence over the attribute. The attribute is read only when no
		// element exists, and an absent attribute yields "". Either an empty element or an absent
		// attribute is rejected.
		String idValue = (idElements.getLength() == 0 ? actionElem.getAttribute(idAttrName) : idElements.item(0).getTextContent());
		if (StringUtils.isEmpty(idValue)) {
			throw new EntityIdException("No 'id' value (element or attribute) found.");
		}
		return idValue;
	}

	/**
	 * Reads single entity info from {@code actionElem} child of name {@code childName}.
	 * If the child occurs more than once, an exception is thrown; if it is missing, {@code null} is returned.
	 *
	 * @param entityClass entity Java class
	 * @param actionElem parent element
	 * @param childName child element name
	 * @return entity, or {@code null} if the child is missing
	 * @throws JAXBException on JAXB data binding error
	 * @throws XmlBatchFormatException when the child occurs twice or more
	 */
	private <T> T readEntity(Class<T> entityClass, Element actionElem, String childName) throws JAXBException, XmlBatchFormatException {
		// This also searches all descendants, so a same-named element nested deeper counts towards
		// the duplicate check.
		NodeList elements = actionElem.getElementsByTagName(childName);
		if (elements.getLength() > 1) {
			throw new XmlBatchFormatException(String.format("More '%s' elements found.", childName));
		}
		if (elements.getLength() == 0) {
			return null;
		}
		return readEntity(entityClass, (Element) elements.item(0));
	}

	private <T> T readEntity(Class<T> entityClass, Element actionElem) throws JAXBException {
		// Unmarshalling with the declared class binds the element whatever its tag name. A new
		// JAXBContext is built on each call.
		return JAXBContext.newInstance(entityClass).createUnmarshaller().unmarshal(actionElem, entityClass).getValue();
	}
}
