package cz.talretro.api;

import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.vo.DatabaseInfo;

import java.util.Locale;

/**
 * Entry point of the company engine; the server instantiates the implementation by class name
 * (public no-arg constructor).
 */
public interface CompanyContextFactory {

	CompanyContext createCompanyContext(ServerConfiguration serverConfiguration, String companyId, DatabaseInfo databaseInfo, String instanceId);

	void ensureModulesInitialized();

	void ensurePersistenceKernelInitialized();

	/** @return changelog access; may be null while hooks are disabled */
	ChangesHelper getChangesHelper();

	/** @return web hooks access; may be null while hooks are disabled */
	HooksHelper getHooksHelper();

	BundleAccessor getBundleAccessor(Locale locale);

	/**
	 * @return the localized text of the group, "%p" placeholders replaced by the arguments
	 */
	String getText(String langCode, String group, String msg, Object... args);

	int getPasswordMinimumSize();

	/** @return statistics of the engine (for monitoring) */
	Object getStatistics();
}
