/*
 * Holds one toolbar action, with its identifier, display name, ActionMakesSense rule, group, URL
 * pieces and display flags, and decides whether that action shows in a given page state. The
 * constructors set the core fields. The remaining flags are set afterwards through setters or the
 * chainable with... methods, which change this instance and return it. canShow reduces an object
 * to a present or absent flag and hands it to canShow2, which applies the mobile and left checks
 * before the ActionMakesSense cases. isServiceInEnv decides whether the action counts as a
 * service, and compareTo places custom buttons after the others.
 */
package cz.talretro.net.server.services.data;

import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;

import java.io.Serializable;

@SuppressWarnings("restriction")
public class ToolBarDescriptor implements Serializable, Comparable<ToolBarDescriptor> {
	private static final long serialVersionUID = 1L;

	private String actionId;
	private String actionName;
	private ActionMakesSense actionMakesSense;
	private boolean left;
	private String groupId;
	private String prefixUrl;
	private String suffixUrl;
	private String url;
	private boolean isTabBar;
	private String extraCssClass;
	private boolean javascriptOnly;
	private boolean urlHasQuery;
	private ActionDescriptorIsService isService;
	private boolean noMobile;
	private boolean download;

	/**
	 * Stores url exactly as given, independent of prefixUrl and suffixUrl.
	 */
	public ToolBarDescriptor(String name, String actionName,
			ActionMakesSense actionMakesSense, boolean left, String groupId,
			String url, String prefixUrl, String suffixUrl, boolean isTabBar) {
		this.actionId = name;
		this.actionName = actionName;
		this.actionMakesSense = actionMakesSense;
		this.left = left;
		this.groupId = groupId;
		this.url = url;
		this.suffixUrl = suffixUrl;
		this.prefixUrl = prefixUrl;
		this.isTabBar = isTabBar;
	}

	/**
	 * Derives url by joining prefixUrl and suffixUrl, so "/a/" and "edit" give "/a/edit". Both
	 * parts are also kept separately.
	 */
	public ToolBarDescriptor(String name, String actionName,
			ActionMakesSense actionMakesSense, boolean left, String groupId,
			String prefixUrl, String suffixUrl, boolean isTabBar) {
		this.actionId = name;
		this.actionName = actionName;
		this.actionMakesSense = actionMakesSense;
		this.left = left;
		this.groupId = groupId;
		this.url = prefixUrl + suffixUrl;
		this.suffixUrl = suffixUrl;
		this.prefixUrl = prefixUrl;
		this.isTabBar = isTabBar;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public boolean isIsTabBar() {
		return isTabBar;
	}

	public void setIsTabBar(boolean isTabBar) {
		this.isTabBar = isTabBar;
	}

	public ActionMakesSense getActionMakesSense() {
		return actionMakesSense;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	/**
	 * Alias of getActionId; setName writes the same actionId field.
	 */
	public String getName() {
		return actionId;
	}

	public void setName(String name) {
		this.actionId = name;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getExtraCssClass() {
		return extraCssClass;
	}

	public void setExtraCssClass(String extraCssClass) {
		this.extraCssClass = extraCssClass;
	}

	/**
	 * Chainable form of setExtraCssClass that returns this same instance. The other with...
	 * methods follow the same pattern.
	 */
	public ToolBarDescriptor withExtraCssClass(String extraCssClass) {
		this.extraCssClass = extraCssClass;
		return this;
	}

	public boolean isJavascriptOnly() {
		return javascriptOnly;
	}

	public void setJavascriptOnly(boolean javascriptOnly) {
		this.javascriptOnly = javascriptOnly;
	}

	public ToolBarDescriptor withJavascriptOnly(boolean javascriptOnly) {
		this.javascriptOnly = javascriptOnly;
		return this;
	}

	public boolean isUrlHasQuery() {
		return urlHasQuery;
	}

	public void setUrlHasQuery(boolean urlHasQuery) {
		this.urlHasQuery = urlHasQuery;
	}

	public ToolBarDescriptor withUrlHasQuery(boolean urlHasQuery) {
		this.urlHasQuery = urlHasQuery;
		return this;
	}

	/**
	 * An unset isService is reported as NO, so callers get NO rather than null from this getter.
	 */
	public ActionDescriptorIsService getIsService() {
		return isService != null ? isService : ActionDescriptorIsService.NO;
	}

	public void setIsService(ActionDescriptorIsService isService) {
		this.isService = isService;
	}

	public ToolBarDescriptor withIsService(ActionDescriptorIsService isService) {
		this.isService = isService;
		return this;
	}

	public boolean isNoMobile() {
		return noMobile;
	}

	public void setNoMobile(boolean noMobile) {
		this.noMobile = noMobile;
	}

	public ToolBarDescriptor withNoMobile(boolean noMobile) {
		this.noMobile = noMobile;
		return this;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	public ToolBarDescriptor withDownload(boolean download) {
		this.download = download;
		return this;
	}

	/**
	 * Leaves all reference fields null and all flags false until setters or with... methods fill
	 * them.
	 */
	public ToolBarDescriptor() {

	}

	public String getPrefixUrl() {
		return this.prefixUrl;
	}

	public String getSuffixUrl() {
		return this.suffixUrl;
	}

	/**
	 * Only whether thing is non-null matters; the object itself is not inspected.
	 */
	public boolean canShow(Object thing, Boolean isCreate, Boolean isEdit, Boolean isMobile) {
		return canShow2(thing != null, isCreate, isEdit, isMobile);
	}

	public boolean canShow2(Boolean thing, Boolean isCreate, Boolean isEdit,
			Boolean isMobile) {
		// Actions marked noMobile are hidden only when isMobile is TRUE; a null isMobile counts as
		// not mobile.
		if (this.noMobile && Boolean.TRUE.equals(isMobile))
			return false;
		// An action whose left flag is false returns false here, whatever its ActionMakesSense
		// rule says.
		if (!this.left)
			return false;
		// Shown if any ActionMakesSense case matches. Instance cases need thing true and
		// without-instance cases need it false. The NotInEdit and NotInCreate variants also need
		// the named flags to be null or false. For example, isOnlyWithInstanceAndNotInEdit with
		// thing true, isEdit null and isCreate false gives true, but with isCreate true it gives
		// false unless another case matches.
		return (this.actionMakesSense.isOnlyWithInstance() && thing)
				|| (this.actionMakesSense.isOnlyWithInstanceAndNotInEdit()
						&& thing && (isEdit == null || !isEdit) && (isCreate == null || !isCreate))
				|| (this.actionMakesSense.isOnlyWithoutInstance() && !thing)
				|| (this.actionMakesSense.isOnlyWithoutInstanceAndNotInCreate()
						&& !thing && (isCreate == null || !isCreate))
				|| this.actionMakesSense.isWithOrWithoutInstance()
				|| (this.actionMakesSense.isWithOrWithoutInstanceAndNotInEdit()
						&& (isEdit == null || !isEdit) && (isCreate == null || !isCreate));
	}

	/**
	 * True when isService is YES, or when it is OnMobile and isMobile is TRUE. With isMobile null
	 * or false, an OnMobile action does not count as a service.
	 */
	public boolean isServiceInEnv(Boolean isMobile) {
		return getIsService().isYes()
				|| (Boolean.TRUE.equals(isMobile) && getIsService().isOnMobile());
	}

	/** Custom buttons ("cstBtn-") sort after the built-in ones. */
	@Override
	public int compareTo(ToolBarDescriptor o) {
		// Two ids that both have the prefix, or both lack it, compare as equal, and so does any
		// pair with a null id. A sort therefore moves only the custom buttons.
		if (getActionId() != null && o.getActionId() != null) {
			boolean thisStartsWith = getActionId().startsWith("cstBtn-");
			boolean otherStartsWith = o.getActionId().startsWith("cstBtn-");

			if (thisStartsWith == otherStartsWith)
				return 0;
			else if (thisStartsWith && !otherStartsWith)
				return 1;
			else if (!thisStartsWith && otherStartsWith)
				return -1;
		}
		return 0;
	}
}
