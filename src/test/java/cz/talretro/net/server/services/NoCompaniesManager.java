package cz.talretro.net.server.services;

import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.util.FlexiContainer;

/**
 * Test helper: a company manager without the company engine, for unit tests of classes that only
 * look it up (their changes and hooks helpers are null).
 */
public final class NoCompaniesManager extends CompanyManager {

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
		return null;
	}
}
