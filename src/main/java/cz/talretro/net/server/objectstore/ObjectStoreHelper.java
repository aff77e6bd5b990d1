/*
 * Static shortcuts over the ObjectStore and ObjectStoreConfig components, looked up from
 * FlexiContainer on every call. They cover saving and deleting temporary objects and reading the
 * configured URL length limit.
 */
package cz.talretro.net.server.objectstore;

import cz.talretro.api.objectstore.ObjectStoreConfig;
import cz.talretro.net.connector.TempObjectStoreInfo;
import cz.talretro.util.FlexiContainer;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class ObjectStoreHelper {

    private ObjectStoreHelper() {}

    public static TempObjectStoreInfo saveTempObject(String companyDbName, String objectType,
            byte[] data, String contentType) {
        ObjectStore store = FlexiContainer.getMainComponent(ObjectStore.class);
        ObjectStoreConfig config = FlexiContainer.getMainComponent(ObjectStoreConfig.class);
        // A random UUID key keeps repeated saves for the same company and type from landing on one
        // path.
        String storageKey = UUID.randomUUID().toString();
        String storagePath = store.createTempPath(objectType, companyDbName, storageKey);
        store.putTemp(storagePath, data, contentType);
        Calendar now = Calendar.getInstance();
        Calendar validTo = Calendar.getInstance();
        // validTo is derived from the millisecond value of now, so both timestamps share one base;
        // with a default TTL of 30 minutes, validTo is 1,800,000 ms after now.
        validTo.setTimeInMillis(now.getTimeInMillis()
                + TimeUnit.MINUTES.toMillis(config.getDefaultTtlMinutes()));
        return new TempObjectStoreInfo(storageKey, storagePath, now, validTo);
    }

    public static void deleteTempObject(String storagePath) {
        ObjectStore store = FlexiContainer.getMainComponent(ObjectStore.class);
        // Checking existence first makes deleting a missing path a no-op here.
        if (store.existsTemp(storagePath)) {
            store.deleteTemp(storagePath);
        }
    }

    public static int getMaxUrlLength() {
        return FlexiContainer.getMainComponent(ObjectStoreConfig.class).getMaxUrlLength();
    }
}
