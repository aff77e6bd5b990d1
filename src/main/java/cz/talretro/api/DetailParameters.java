/*
 * Holds the detail-output options as a mutable, serializable bean. Each setter replaces one field.
 * The two set-valued setters turn null into a new empty HashSet, so getRelations and getAddonInfo
 * never return null. A new object asks for full info in xml_web mode, with no custom detail and
 * with no relations or additions.
 */
package cz.talretro.api;

import java.util.HashSet;
import java.util.Set;

/**
 * Parameters of the detail of records: detail level, custom detail, relations and additions.
 */
public class DetailParameters implements Parameters {

	private static final long serialVersionUID = 1L;

	/**
	 * These defaults apply to a freshly constructed object; customDetail stays null until a custom
	 * detail is set.
	 */
	private ListParameters.Info info = ListParameters.Info.full;
	private CustomDetail customDetail;
	private ListParameters.InfoMode mode = ListParameters.InfoMode.xml_web;
	private Set<String> relations = new HashSet<String>();
	private Set<ListParameters.AddonInfo> addonInfo = new HashSet<ListParameters.AddonInfo>();

	public ListParameters.Info getInfo() {
		return info;
	}

	public void setInfo(ListParameters.Info info) {
		this.info = info;
	}

	/**
	 * @return properties named by "detail=custom:...", null otherwise
	 */
	public CustomDetail getCustomDetail() {
		return customDetail;
	}

	public void setCustomDetail(CustomDetail customDetail) {
		this.customDetail = customDetail;
	}

	public ListParameters.InfoMode getMode() {
		return mode;
	}

	public void setMode(ListParameters.InfoMode mode) {
		this.mode = mode;
	}

	/**
	 * @return lower-case names of the relations to add ("all" for every one)
	 */
	public Set<String> getRelations() {
		return relations;
	}

	public void setRelations(Set<String> relations) {
		// A non-null set is stored as given and not copied, so later changes the caller makes to
		// it show through here.
		this.relations = relations == null ? new HashSet<String>() : relations;
	}

	public Set<ListParameters.AddonInfo> getAddonInfo() {
		return addonInfo;
	}

	public void setAddonInfo(Set<ListParameters.AddonInfo> addonInfo) {
		this.addonInfo = addonInfo == null ? new HashSet<ListParameters.AddonInfo>() : addonInfo;
	}

	@Override
	public String toString() {
		return "DetailParameters[info=" + info + ", customDetail=" + customDetail + ", mode=" + mode + ", relations=" + relations
				+ ", addonInfo=" + addonInfo + "]";
	}
}
