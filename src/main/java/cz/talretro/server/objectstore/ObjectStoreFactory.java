package cz.talretro.server.objectstore;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import cz.talretro.api.objectstore.ObjectStoreConfig;
import cz.talretro.net.server.objectstore.ObjectStore;

/**
 * Creates the object store chosen by "objectStore.type". The server loads this class by name and
 * calls {@link #create(ObjectStoreConfig)} reflectively.
 */
public final class ObjectStoreFactory {

	/** folder of the local store under the system temporary directory when none is configured */
	static final String DEFAULT_DIRECTORY_NAME = "talretro-objectstore";

	private ObjectStoreFactory() {
	}

	public static ObjectStore create(ObjectStoreConfig config) {
		switch (config.getType()) {
			case ObjectStoreConfig.TYPE_LOCAL:
				return new LocalObjectStore(localRoot(config), config.getDefaultTtlMinutes());
			case ObjectStoreConfig.TYPE_S3:
				return new S3ObjectStore(config);
			default:
				throw new IllegalArgumentException("Unknown objectStore.type: " + config.getType());
		}
	}

	private static Path localRoot(ObjectStoreConfig config) {
		String dir = config.getLocalDirectory();
		if (dir == null || dir.trim().isEmpty()) {
			return Paths.get(System.getProperty("java.io.tmpdir"), DEFAULT_DIRECTORY_NAME);
		}
		return new File(dir.trim()).toPath();
	}

	/**
	 * Path of an object inside its area (temp or persistent), the same in every store.
	 */
	static String objectPath(String objectType, String companyDbName, String storageKey) {
		return objectType + "/" + companyDbName + "/" + storageKey;
	}
}
