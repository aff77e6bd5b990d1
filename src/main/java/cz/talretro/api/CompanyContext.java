package cz.talretro.api;

import cz.talretro.net.connector.CompanySession;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.License;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One company opened by the company engine; created by {@link CompanyContextFactory#createCompanyContext}.
 */
public interface CompanyContext {

	/** Kinds of configuration documents of the company. */
	enum ConfigType {
		KCOLLECT
	}

	/**
	 * Evidences left out of the permission listing for users that skip ignored evidences; filled by the engine.
	 */
	Set<EvidenceType> IGNORED_IN_PERMISSIONS = ConcurrentHashMap.newKeySet();

	/**
	 * Evidences left out of the invisible-properties listing for users that skip ignored evidences; filled by the engine.
	 */
	Set<EvidenceType> IGNORED_IN_INVISIBLE_LIST = ConcurrentHashMap.newKeySet();

	static boolean isEvidenceIgnoredInPermissions(EvidenceType evidenceType) {
		return IGNORED_IN_PERMISSIONS.contains(evidenceType);
	}

	static boolean isEvidenceIgnoredInInvisibleList(EvidenceType evidenceType) {
		return IGNORED_IN_INVISIBLE_LIST.contains(evidenceType);
	}

	String getCompanyId();

	String getInstanceId();

	/** @return key of the context, unique over instances and companies */
	String getKey();

	/** @return id of the company group in the central database */
	OpaqueId getCompanyIdCsSkupina();

	void refreshDatabaseInfo(DatabaseInfo databaseInfo);

	void dispose();

	// --- users

	/**
	 * Logs the user into the company.
	 *
	 * @throws cz.talretro.net.server.http.error.UserNotFoundException when the user does not exist in the company
	 */
	UserContext login(UserInfo user, String langCode, License license, CompanySession companySession, boolean restoringCompany);

	/** @return the context of the logged user, or null */
	UserContext getUserContext(String username);

	Collection<UserContext> getUserContexts();

	ProjectHelper getProjectHelper(UserContext userContext);

	RequestContextProvider createStandaloneRequestContextProvider();

	// --- evidences

	/** @return the evidence, or null when it does not exist */
	Evidence<?> getEvidence(EvidenceType evidenceType, String evidenceName);

	/** @return the evidence of the target of a foreign-key property */
	Evidence<?> getEvidenceForFk(PropertyDescriptor propertyDescriptor, Object object) throws WSBusinessException;

	VirtualEvidence getVirtualEvidence(String path);

	VirtualEvidence getVirtualEvidence(VirtualEvidenceType evidenceType);

	EvidenceType getEvidenceTypeForTagName(String tagName);

	EvidenceDescriptor getEvidenceDescriptor(UserContext userContext, EvidenceType evidenceType, boolean all);

	VirtualEvidenceDescriptor getVirtualEvidenceDescriptor(UserContext userContext, VirtualEvidenceType evidenceType, boolean all, boolean withProperties);

	EvidenceInfo getInfoForEvidence(UserContext userContext, EvidenceType evidenceType);

	EvidenceInfo getInfoForVirtualEvidence(UserContext userContext, VirtualEvidenceType evidenceType);

	boolean isSkipIgnoredEvidences(UserContext userContext);

	// --- permissions

	boolean canAccessEvidence(UserContext userContext, EvidenceTypeContract evidenceType);

	boolean canCreateEvidence(UserContext userContext, EvidenceType evidenceType);

	boolean canAccessDashboard(UserContext userContext, int formId);

	/**
	 * @return permissions of the user for the evidence (and record), or null for an unknown evidence
	 */
	Object getPermissions(UserContext userContext, String evidence, String id) throws WSBusinessException;

	Object getPermissions(UserContext userContext, int formId) throws WSBusinessException;

	int getActionEvidenceFormId(ActionEvidenceType actionEvidenceType);

	String getFormTitle(int formId);

	// --- metadata, texts, settings

	void getMetadata(DataWriter writer, UserContext userContext, boolean permissions, boolean withTranslatedPath, boolean withTranslatedProps)
			throws IOException, WSBusinessException;

	/** @return localized text of the group */
	String getLang(UserContext userContext, String group, String name);

	String getUrlForHelp(UserContext userContext, EvidenceTypeContract evidenceType, boolean isDetail);

	/** @return company settings valid at the date */
	Object getSettingsForDate(UserContext userContext, Calendar date) throws WSBusinessException;

	String getConfig(ConfigType configType, UserContext userContext) throws WSBusinessException;

	Boolean isLokCisMandatory(PropertyDescriptorDeveloper propertyDescriptor, Object object) throws WSBusinessException;

	List<LokCisDescriptor> getLokCisPossibleValues(PropertyDescriptorDeveloper propertyDescriptor, Object object) throws WSBusinessException;

	// --- dashboards

	/** @return dashboards loaded so far, may be null */
	List<DashboardDescriptor> getDashboards();

	void loadDashboards(UserContext userContext);

	// --- configurable reports

	Collection<ReportDescriptorSimple> getConfigurableReports(UserContext userContext) throws WSBusinessException;

	Collection<ReportDescriptorSimple> getConfigurableReports(UserContext userContext, String reportId) throws WSBusinessException;

	String getMetadataForReport(UserContext userContext, String reportId) throws WSBusinessException;

	String getConfigurationForReport(UserContext userContext, String reportId) throws WSBusinessException;

	void saveConfigurationForReport(UserContext userContext, String reportId, byte[] data) throws WSBusinessException;

	String getLocalizationForReport(UserContext userContext, String reportId) throws WSBusinessException;

	void saveLocalizationForReport(UserContext userContext, String reportId, byte[] data) throws WSBusinessException;
}
