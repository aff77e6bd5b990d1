package cz.talretro.net.server.services;

import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.util.FlexiContainer;

/**
 * Test helper: a company manager without the company engine, for unit tests of classes that only
 * look it up (their changes helper is null, and so is the hooks helper unless a test sets one).
 */
public final class NoCompaniesManager extends CompanyManager {

	public static volatile HooksHelper hooksHelper;

	private NoCompaniesManager() {
	}

	public static synchronized void register() {
		if (!FlexiContainer.existsMainComponent(CompanyManager.class)) {
			FlexiContainer.addMainComponent(CompanyManager.class, new NoCompaniesManager());
		}
	}

	@Override
	public ChangesHelper getChangesHelper() {
		return null;
	}

	@Override
	public HooksHelper getHooksHelper() {
		return hooksHelper;
	}
}
