/*
 * A mutable holder of export and import options: an XSLT format name and its arguments, lists of
 * includes, external id prefixes and label groups, a source string, and a set of boolean switches.
 * initByMode sets two of the switches from the output mode and overwrites what they held, so it
 * must run before the explicit setters. The collection and map fields are never null, because they
 * start empty and each of their setters turns null into a new empty one.
 */
package cz.talretro.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of the XML/JSON export and import of records.
 */
public class XmlParameters implements Parameters {

	private static final long serialVersionUID = 1L;

	private String format;
	/**
	 * The getter hands out this live list, so adding to getIncludes() changes the parameters. The
	 * setter stores the caller's collection as given, not a copy.
	 */
	private Collection<String> includes = new ArrayList<String>();
	private Collection<String> useExtIds = new ArrayList<String>();
	private Collection<String> exportStitkyGroup = new ArrayList<String>();
	/**
	 * The map follows the same rule: never null, and returned and stored without copying.
	 */
	private Map<String, String> xmlArgs = new HashMap<String, String>();
	private String source;
	/**
	 * The booleans start false. useInternalIds and noComments can also be changed by initByMode;
	 * the others change only through their setters.
	 */
	private boolean useInternalIds;
	private boolean noExtIds;
	private boolean noIds;
	private boolean stitkyAsIds;
	private boolean exportSetting;
	private boolean asGui;
	private boolean accessAttribs;
	private boolean codeInResponse;
	private boolean onlyIssues;
	private boolean addGlobalVersion;
	private boolean addRowCount;
	private boolean noComments;

	/**
	 * Sets the defaults of the output mode; the explicit flags are applied afterwards.
	 */
	public void initByMode(ListParameters.InfoMode mode) {
		// Any other mode, or null, gives false for both flags, so initByMode(ruby) followed by
		// initByMode(null) clears the two flags again.
		boolean ruby = mode == ListParameters.InfoMode.ruby;
		this.useInternalIds = ruby;
		// Both flags are overwritten. setNoComments(false) called after initByMode(ruby) leaves
		// noComments false, but the same call made before it is lost.
		this.noComments = ruby;
	}

	/**
	 * @return name of an XSLT transformation of the output, null for plain data
	 */
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * @return paths of related records included in the output
	 */
	public Collection<String> getIncludes() {
		return includes;
	}

	public void setIncludes(Collection<String> includes) {
		// Null becomes an empty list so that getIncludes keeps its non-null rule. The other
		// collection setters below do the same.
		this.includes = includes == null ? new ArrayList<String>() : includes;
	}

	/**
	 * @return prefixes ("ext:X:") of the external ids to use as ids
	 */
	public Collection<String> getUseExtIds() {
		return useExtIds;
	}

	public void setUseExtIds(Collection<String> useExtIds) {
		this.useExtIds = useExtIds == null ? new ArrayList<String>() : useExtIds;
	}

	/**
	 * @return groups of labels exported as own elements
	 */
	public Collection<String> getExportStitkyGroup() {
		return exportStitkyGroup;
	}

	public void setExportStitkyGroup(Collection<String> exportStitkyGroup) {
		this.exportStitkyGroup = exportStitkyGroup == null ? new ArrayList<String>() : exportStitkyGroup;
	}

	/**
	 * @return arguments of the XSLT transformation ("xml-args")
	 */
	public Map<String, String> getXmlArgs() {
		return xmlArgs;
	}

	public void setXmlArgs(Map<String, String> xmlArgs) {
		// Null becomes a HashMap here, so a null argument also ends as an empty, writable map.
		this.xmlArgs = xmlArgs == null ? new HashMap<String, String>() : xmlArgs;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isUseInternalIds() {
		return useInternalIds;
	}

	public void setUseInternalIds(boolean useInternalIds) {
		this.useInternalIds = useInternalIds;
	}

	public boolean isNoExtIds() {
		return noExtIds;
	}

	public void setNoExtIds(boolean noExtIds) {
		this.noExtIds = noExtIds;
	}

	public boolean isNoIds() {
		return noIds;
	}

	public void setNoIds(boolean noIds) {
		this.noIds = noIds;
	}

	public boolean isStitkyAsIds() {
		return stitkyAsIds;
	}

	public void setStitkyAsIds(boolean stitkyAsIds) {
		this.stitkyAsIds = stitkyAsIds;
	}

	public boolean isExportSetting() {
		return exportSetting;
	}

	public void setExportSetting(boolean exportSetting) {
		this.exportSetting = exportSetting;
	}

	public boolean isAsGui() {
		return asGui;
	}

	public void setAsGui(boolean asGui) {
		this.asGui = asGui;
	}

	public boolean isAccessAttribs() {
		return accessAttribs;
	}

	public void setAccessAttribs(boolean accessAttribs) {
		this.accessAttribs = accessAttribs;
	}

	public boolean isCodeInResponse() {
		return codeInResponse;
	}

	public void setCodeInResponse(boolean codeInResponse) {
		this.codeInResponse = codeInResponse;
	}

	public boolean isOnlyIssues() {
		return onlyIssues;
	}

	public void setOnlyIssues(boolean onlyIssues) {
		this.onlyIssues = onlyIssues;
	}

	public boolean isAddGlobalVersion() {
		return addGlobalVersion;
	}

	public void setAddGlobalVersion(boolean addGlobalVersion) {
		this.addGlobalVersion = addGlobalVersion;
	}

	public boolean isAddRowCount() {
		return addRowCount;
	}

	public void setAddRowCount(boolean addRowCount) {
		this.addRowCount = addRowCount;
	}

	public boolean isNoComments() {
		return noComments;
	}

	public void setNoComments(boolean noComments) {
		this.noComments = noComments;
	}
}
