package cz.talretro.net.server;

public interface Initializer {
	
	/**
	 * Inicializace modulu
	 */
	public void startModules();

	/**
	 * Inicializace specifickych casti pro persistenci
	 */
	public void startPersistenceKernel();

	public void startChangesWatcher();

	public void startClustering();

	public void startAutoUpgrade();
}
