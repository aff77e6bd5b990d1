/*
 * Stores objects as plain files. Each public method maps an area (temp or persistent) and a
 * storage path to a file under the root through file(), then hands it to the shared static write,
 * read or delete helpers, which wrap IOException in UncheckedIOException naming the file. Paths
 * come from ObjectStoreFactory.objectPath, so the layout inside an area matches the S3 store. Only
 * the temp put methods start the throttled purge, and they run it before their own write.
 */
package cz.talretro.server.objectstore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cz.talretro.net.server.objectstore.ObjectContentReader;
import cz.talretro.net.server.objectstore.ObjectStore;
import cz.talretro.net.server.objectstore.ObjectStoreMode;

/**
 * Objects as files under a directory, one subdirectory per area. Temp files older than the TTL are
 * deleted when new temp objects are put, at most once a minute.
 */
class LocalObjectStore implements ObjectStore {

	private static final Logger LOG = LoggerFactory.getLogger(LocalObjectStore.class);

	/**
	 * Minimum gap between two purge scans: a put at 0 ms scans, and puts up to 59 999 ms later
	 * skip the scan.
	 */
	private static final long PURGE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);

	private final Path root;
	private final long ttlMillis;
	/**
	 * Epoch millis of the last scan. It starts at 0, so the first temp put scans. It is volatile
	 * so that threads putting temp objects see each other's updates.
	 */
	private volatile long lastPurge;

	LocalObjectStore(Path root, int ttlMinutes) {
		this.root = root;
		// A ttlMinutes of 30 gives 1 800 000 ms, the age a temp file must pass to be purged.
		this.ttlMillis = TimeUnit.MINUTES.toMillis(ttlMinutes);
		LOG.info("Local object store in {}", root.toAbsolutePath());
	}

	/**
	 * For the path invoice/db1/abc the file is root/{area directory}/invoice/db1/abc.
	 */
	private Path file(ObjectStoreMode mode, String storagePath) {
		return root.resolve(mode.getDirectoryName()).resolve(storagePath);
	}

	@Override
	public String createTempPath(String objectType, String companyDbName, String storageKey) {
		return ObjectStoreFactory.objectPath(objectType, companyDbName, storageKey);
	}

	@Override
	public String createPersistentPath(String objectType, String companyDbName, String storageKey) {
		return ObjectStoreFactory.objectPath(objectType, companyDbName, storageKey);
	}

	@Override
	public void putTemp(String storagePath, byte[] data, String contentType) {
		purgeExpiredTemp();
		write(file(ObjectStoreMode.TEMP, storagePath), data);
	}

	@Override
	public void putTemp(String storagePath, InputStream data, int length, String contentType) {
		purgeExpiredTemp();
		write(file(ObjectStoreMode.TEMP, storagePath), data);
	}

	@Override
	public <R> R readTemp(String storagePath, ObjectContentReader<R> contentProcessor) {
		return read(file(ObjectStoreMode.TEMP, storagePath), contentProcessor);
	}

	@Override
	public void deleteTemp(String storagePath) {
		delete(file(ObjectStoreMode.TEMP, storagePath));
	}

	@Override
	public boolean existsTemp(String storagePath) {
		// Only a regular file counts, so a directory at the path reports false.
		return Files.isRegularFile(file(ObjectStoreMode.TEMP, storagePath));
	}

	@Override
	public void putPersistent(String storagePath, byte[] data, String contentType) {
		write(file(ObjectStoreMode.PERSISTENT, storagePath), data);
	}

	@Override
	public void putPersistent(String storagePath, InputStream data, int length, String contentType) {
		write(file(ObjectStoreMode.PERSISTENT, storagePath), data);
	}

	@Override
	public <R> R readPersistent(String storagePath, ObjectContentReader<R> contentProcessor) {
		return read(file(ObjectStoreMode.PERSISTENT, storagePath), contentProcessor);
	}

	@Override
	public void deletePersistent(String storagePath) {
		delete(file(ObjectStoreMode.PERSISTENT, storagePath));
	}

	@Override
	public boolean existsPersistent(String storagePath) {
		return Files.isRegularFile(file(ObjectStoreMode.PERSISTENT, storagePath));
	}

	private static void write(Path file, byte[] data) {
		try {
			// Type and company directories are created on demand. Files.write with default options
			// truncates and overwrites an existing object.
			Files.createDirectories(file.getParent());
			Files.write(file, data);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot store object " + file, e);
		}
	}

	private static void write(Path file, InputStream data) {
		try {
			Files.createDirectories(file.getParent());
			// REPLACE_EXISTING is needed because Files.copy otherwise throws
			// FileAlreadyExistsException when a path is put again. The stream is not closed here,
			// so closing it stays with the caller.
			Files.copy(data, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot store object " + file, e);
		}
	}

	private static <R> R read(Path file, ObjectContentReader<R> contentProcessor) {
		// The stream closes once the reader returns, so the reader must consume it inside read. A
		// missing file arrives wrapped in UncheckedIOException.
		try (InputStream in = Files.newInputStream(file)) {
			return contentProcessor.read(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read object " + file, e);
		}
	}

	private static void delete(Path file) {
		try {
			// A missing object is not an error. A non-empty directory at the path throws.
			Files.deleteIfExists(file);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot delete object " + file, e);
		}
	}

	private void purgeExpiredTemp() {
		long now = System.currentTimeMillis();
		// With lastPurge at 10 000 and now at 50 000, the gap of 40 000 is under 60 000 and the
		// scan is skipped.
		if (now - lastPurge < PURGE_INTERVAL_MILLIS) {
			return;
		}
		// The timestamp is set before scanning, so a failed scan also waits a full interval.
		lastPurge = now;
		Path tempDir = root.resolve(ObjectStoreMode.TEMP.getDirectoryName());
		// Files.walk throws on a missing start directory, and no directory means nothing was ever
		// put.
		if (!Files.isDirectory(tempDir)) {
			return;
		}
		// With a TTL of 30 minutes and now at 10:00, files last modified before 09:30 go. Putting
		// an object again resets its age.
		long cutoff = now - ttlMillis;
		try (Stream<Path> files = Files.walk(tempDir)) {
			files.filter(Files::isRegularFile).forEach(f -> {
				try {
					// Each file is handled on its own, so one failure is logged and the walk goes
					// on.
					if (Files.getLastModifiedTime(f).toMillis() < cutoff) {
						Files.deleteIfExists(f);
					}
				} catch (IOException e) {
					LOG.warn("Cannot delete expired object {}", f, e);
				}
			});
		} catch (IOException | UncheckedIOException e) {
			LOG.warn("Cannot purge expired objects in {}", tempDir, e);
		}
	}
}
