/*
 * Immutable result of saveTempObject: storage key, storage path, creation time and expiry. The
 * fields are final, but the Calendar getters hand out the stored objects, so a caller that
 * modifies one changes this record too.
 */
package cz.talretro.net.connector;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Where a temporary object was stored and how long it stays there.
 */
public class TempObjectStoreInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String storageKey;
	private final String storagePath;
	private final Calendar created;
	private final Calendar validTo;

	public TempObjectStoreInfo(String storageKey, String storagePath, Calendar created, Calendar validTo) {
		this.storageKey = storageKey;
		this.storagePath = storagePath;
		this.created = created;
		this.validTo = validTo;
	}

	public String getStorageKey() {
		return storageKey;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public Calendar getCreated() {
		return created;
	}

	public Calendar getValidTo() {
		return validTo;
	}
}
