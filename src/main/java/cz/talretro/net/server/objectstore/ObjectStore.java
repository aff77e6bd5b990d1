/*
 * Abstracts a storage backend with two parallel areas, temporary and persistent, each with put,
 * read, delete and existence checks. A path is first built by the matching create*Path method from
 * object type, company database name and storage key, then passed as storagePath to the other
 * calls. Reads hand the content stream to an ObjectContentReader and return its result.
 */
package cz.talretro.net.server.objectstore;

import java.io.InputStream;
import java.io.OutputStream;

public interface ObjectStore {
    String createTempPath(String objectType, String companyDbName, String storageKey);
    String createPersistentPath(String objectType, String companyDbName, String storageKey);

    void putTemp(String storagePath, byte[] data, String contentType);
    void putTemp(String storagePath, InputStream data, int length, String contentType);
    <R> R readTemp(String storagePath, ObjectContentReader<R> contentProcessor);
    /**
     * Streams the object into target through a reader that copies everything and returns null; the
     * result of readTemp is discarded.
     */
    default void writeTempTo(String storagePath, OutputStream target) {
        readTemp(storagePath, input -> {
            input.transferTo(target);
            return null;
        });
    }
    void deleteTemp(String storagePath);
    boolean existsTemp(String storagePath);

    void putPersistent(String storagePath, byte[] data, String contentType);
    void putPersistent(String storagePath, InputStream data, int length, String contentType);
    <R> R readPersistent(String storagePath, ObjectContentReader<R> contentProcessor);
    /**
     * Same copy as writeTempTo, against the persistent area.
     */
    default void writePersistentTo(String storagePath, OutputStream target) {
        readPersistent(storagePath, input -> {
            input.transferTo(target);
            return null;
        });
    }
    void deletePersistent(String storagePath);
    boolean existsPersistent(String storagePath);
}
