/*
 * Stand-in for the company engine (the accounting engine that the server loads by class name,
 * not part of this repository). It lets the server start and run without one: no modules and no
 * persistence kernel to start, no change log or web hooks, and no company contexts, so every
 * company-level request ends with an error that says so.
 */
package cz.talretro.server;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CompanyContextFactory;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.net.server.ServerBundleAccessorImpl;
import cz.talretro.vo.DatabaseInfo;

import java.util.Arrays;
import java.util.Locale;

public class TalreTroCompanyFactory implements CompanyContextFactory {

	/** Shortest password that the stand-in accepts. */
	private static final int PASSWORD_MINIMUM_SIZE = 6;

	@Override
	public CompanyContext createCompanyContext(ServerConfiguration serverConfiguration, String companyId, DatabaseInfo databaseInfo, String instanceId) {
		throw new IllegalStateException("No company engine is installed: company " + companyId + " cannot be opened");
	}

	@Override
	public void ensureModulesInitialized() {
		// no engine modules
	}

	@Override
	public void ensurePersistenceKernelInitialized() {
		// no persistence kernel
	}

	@Override
	public ChangesHelper getChangesHelper() {
		return null;
	}

	@Override
	public HooksHelper getHooksHelper() {
		return null;
	}

	@Override
	public BundleAccessor getBundleAccessor(Locale locale) {
		return new ServerBundleAccessorImpl(locale.getLanguage());
	}

	/**
	 * Without the engine's texts the message key stands for the text, followed by its arguments.
	 */
	@Override
	public String getText(String langCode, String group, String msg, Object... args) {
		return args == null || args.length == 0 ? msg : msg + " " + Arrays.toString(args);
	}

	@Override
	public int getPasswordMinimumSize() {
		return PASSWORD_MINIMUM_SIZE;
	}

	@Override
	public Object getStatistics() {
		return null;
	}
}
