package cz.talretro.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An action offered by an evidence (toolbar button, service, custom button).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionDescriptor {

	/** Base URL of an action that does not use the URL of the request. */
	public enum Prefix {
		/** URL of the evidence list */
		LIST,
		/** URL of the record */
		INSTANCE
	}

	@XmlElement
	private String actionId;
	@XmlElement
	private String actionName;
	@XmlElement
	private ActionMakesSense actionMakesSense;
	@XmlElement
	private ActionDescriptorIsService isService;
	/** Whether the action runs through the "/a/{action}" endpoint; otherwise it is a ";{action}" matrix parameter. */
	@XmlElement
	public boolean isRealAction;
	@XmlTransient
	private boolean hideInWeb;
	@XmlTransient
	private Prefix ownPrefix;
	@XmlTransient
	private String ownUrl;
	@XmlTransient
	private boolean absoluteURL;
	@XmlTransient
	private String paramsAsQueryString = "";

	public ActionDescriptor() {
		// JAXB
	}

	public ActionDescriptor(String actionId, String actionName, ActionMakesSense actionMakesSense, boolean isRealAction) {
		this.actionId = actionId;
		this.actionName = actionName;
		this.actionMakesSense = actionMakesSense;
		this.isRealAction = isRealAction;
	}

	public String getActionId() {
		return actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public ActionMakesSense getActionMakesSense() {
		return actionMakesSense;
	}

	public ActionDescriptorIsService getIsService() {
		return isService;
	}

	public void setIsService(ActionDescriptorIsService isService) {
		this.isService = isService;
	}

	public boolean isHideInWeb() {
		return hideInWeb;
	}

	public void setHideInWeb(boolean hideInWeb) {
		this.hideInWeb = hideInWeb;
	}

	public Prefix getOwnPrefix() {
		return ownPrefix;
	}

	public void setOwnPrefix(Prefix ownPrefix) {
		this.ownPrefix = ownPrefix;
	}

	/** @return URL suffix of the action, null for the default one */
	public String getOwnUrl() {
		return ownUrl;
	}

	public void setOwnUrl(String ownUrl) {
		this.ownUrl = ownUrl;
	}

	/** @return whether {@link #getOwnUrl()} is an absolute URL */
	public boolean isAbsoluteURL() {
		return absoluteURL;
	}

	public void setAbsoluteURL(boolean absoluteURL) {
		this.absoluteURL = absoluteURL;
	}

	/** @return query string appended to the action URL (with leading "?"), or an empty string */
	public String getParamsAsQueryString() {
		return paramsAsQueryString;
	}

	public void setParamsAsQueryString(String paramsAsQueryString) {
		this.paramsAsQueryString = paramsAsQueryString != null ? paramsAsQueryString : "";
	}
}
