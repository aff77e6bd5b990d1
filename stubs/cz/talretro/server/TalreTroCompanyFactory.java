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
import java.util.regex.Matcher;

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

	/**
	 * The server's own texts; the engine's texts mark their arguments with "%p", which are
	 * replaced in order.
	 */
	@Override
	public BundleAccessor getBundleAccessor(Locale locale) {
		final ServerBundleAccessorImpl texts = new ServerBundleAccessorImpl(locale.getLanguage());
		return new BundleAccessor() {
			@Override
			public String getActionTitle(String key) {
				return key;
			}

			@Override
			public String getDialogTitle(String key) {
				return texts.getDialogTitle(key);
			}

			@Override
			public String getLabelTitle(String key) {
				return texts.getLabelTitle(key);
			}

			@Override
			public String getMessage(String itemName, String defaultMessage) {
				return texts.getMessage(itemName, defaultMessage);
			}

			@Override
			public String getMessage(String itemName, String defaultMessage, Object... params) {
				String message = texts.getMessage(itemName, defaultMessage);
				for (Object param : params) {
					message = message.replaceFirst("%p", Matcher.quoteReplacement(String.valueOf(param)));
				}
				return message;
			}
		};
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
