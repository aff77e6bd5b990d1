/*
 * Stores objects in one S3 bucket. Each public method builds a key from the area directory and the
 * storage path, then delegates to put, read, delete or exists, which send one request each through
 * the shared client. Paths come from ObjectStoreFactory.objectPath, so keys take the form
 * {area}/{type}/{company}/{storageKey}, the same layout the local store uses for files. Temp puts
 * first run the throttled purge, which lists the temp prefix and deletes objects older than the
 * TTL. SDK runtime exceptions reach the caller unchanged, except not-found in exists and
 * IOException in read.
 */
package cz.talretro.server.objectstore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cz.talretro.api.objectstore.ObjectStoreConfig;
import cz.talretro.net.server.objectstore.ObjectContentReader;
import cz.talretro.net.server.objectstore.ObjectStore;
import cz.talretro.net.server.objectstore.ObjectStoreMode;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Objects in an S3 bucket, keyed by area directory and path. Temp objects older than the TTL are
 * deleted when new temp objects are put, at most once a minute. Without configured region or keys
 * the SDK's default lookup applies.
 */
class S3ObjectStore implements ObjectStore {

	private static final Logger LOG = LoggerFactory.getLogger(S3ObjectStore.class);

	/**
	 * Each purge costs at least one list request, so it is not repeated on every put.
	 */
	private static final long PURGE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);

	/**
	 * Built once and shared by every call. The SDK client is thread-safe, so concurrent puts and
	 * reads can use it.
	 */
	private final S3Client s3;
	private final String bucket;
	private final long ttlMillis;
	/**
	 * Epoch millis of the last purge. It is 0 at start, so the first temp put lists the bucket.
	 */
	private volatile long lastPurge;

	S3ObjectStore(ObjectStoreConfig config) {
		S3ClientBuilder builder = S3Client.builder();
		// The region is trimmed before Region.of, so a value padded with spaces still resolves.
		if (config.getS3Region() != null && !config.getS3Region().trim().isEmpty()) {
			builder.region(Region.of(config.getS3Region().trim()));
		}
		// Static credentials are set only when an access key is given. The secret key is used as
		// configured, without trimming.
		if (config.getS3AccessKey() != null && !config.getS3AccessKey().trim().isEmpty()) {
			builder.credentialsProvider(StaticCredentialsProvider.create(
					AwsBasicCredentials.create(config.getS3AccessKey().trim(), config.getS3SecretKey())));
		}
		this.s3 = builder.build();
		this.bucket = config.getS3Bucket();
		// A TTL of 60 minutes is 3 600 000 ms, which is subtracted from now in purgeExpiredTemp.
		this.ttlMillis = TimeUnit.MINUTES.toMillis(config.getDefaultTtlMinutes());
		LOG.info("S3 object store in bucket {}", bucket);
	}

	private static String key(ObjectStoreMode mode, String storagePath) {
		// For the temp area and the path invoice/db1/abc the key is {temp
		// directory}/invoice/db1/abc. S3 keys are flat strings, so the slash alone forms the
		// hierarchy.
		return mode.getDirectoryName() + "/" + storagePath;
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
		put(key(ObjectStoreMode.TEMP, storagePath), RequestBody.fromBytes(data), contentType);
	}

	@Override
	public void putTemp(String storagePath, InputStream data, int length, String contentType) {
		purgeExpiredTemp();
		// The length is required because the SDK sends it as the content length instead of
		// buffering the stream to measure it.
		put(key(ObjectStoreMode.TEMP, storagePath), RequestBody.fromInputStream(data, length), contentType);
	}

	@Override
	public <R> R readTemp(String storagePath, ObjectContentReader<R> contentProcessor) {
		return read(key(ObjectStoreMode.TEMP, storagePath), contentProcessor);
	}

	@Override
	public void deleteTemp(String storagePath) {
		delete(key(ObjectStoreMode.TEMP, storagePath));
	}

	@Override
	public boolean existsTemp(String storagePath) {
		return exists(key(ObjectStoreMode.TEMP, storagePath));
	}

	@Override
	public void putPersistent(String storagePath, byte[] data, String contentType) {
		put(key(ObjectStoreMode.PERSISTENT, storagePath), RequestBody.fromBytes(data), contentType);
	}

	@Override
	public void putPersistent(String storagePath, InputStream data, int length, String contentType) {
		put(key(ObjectStoreMode.PERSISTENT, storagePath), RequestBody.fromInputStream(data, length), contentType);
	}

	@Override
	public <R> R readPersistent(String storagePath, ObjectContentReader<R> contentProcessor) {
		return read(key(ObjectStoreMode.PERSISTENT, storagePath), contentProcessor);
	}

	@Override
	public void deletePersistent(String storagePath) {
		delete(key(ObjectStoreMode.PERSISTENT, storagePath));
	}

	@Override
	public boolean existsPersistent(String storagePath) {
		return exists(key(ObjectStoreMode.PERSISTENT, storagePath));
	}

	private void put(String key, RequestBody body, String contentType) {
		// A put replaces any object with the same key, and the content type is stored with the
		// object.
		s3.putObject(b -> b.bucket(bucket).key(key).contentType(contentType), body);
	}

	private <R> R read(String key, ObjectContentReader<R> contentProcessor) {
		// Closing the response stream after the reader returns releases the HTTP connection, so
		// the reader must consume what it needs inside read. A missing key raises
		// NoSuchKeyException, which is not caught here.
		try (ResponseInputStream<GetObjectResponse> in = s3.getObject(b -> b.bucket(bucket).key(key))) {
			return contentProcessor.read(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read object " + key, e);
		}
	}

	private void delete(String key) {
		// S3 accepts deleting a missing key, so deleting twice is harmless.
		s3.deleteObject(b -> b.bucket(bucket).key(key));
	}

	private boolean exists(String key) {
		try {
			// HEAD fetches only metadata, so checking a large object downloads no content.
			s3.headObject(b -> b.bucket(bucket).key(key));
			return true;
		} catch (NoSuchKeyException e) {
			return false;
		} catch (S3Exception e) {
			// A HEAD response has no body, so a missing key can arrive as a plain S3Exception with
			// status 404 rather than NoSuchKeyException. Both mean absent, and other statuses such
			// as 403 are rethrown.
			if (e.statusCode() == 404) {
				return false;
			}
			throw e;
		}
	}

	private void purgeExpiredTemp() {
		long now = System.currentTimeMillis();
		if (now - lastPurge < PURGE_INTERVAL_MILLIS) {
			return;
		}
		// Set before listing, so a failing listing is retried only after a full interval.
		lastPurge = now;
		Instant cutoff = Instant.ofEpochMilli(now - ttlMillis);
		try {
			// The paginator fetches further pages as the loop advances, so every object under the
			// prefix is visited. The trailing slash keeps out keys whose first segment merely
			// starts with the temp name.
			for (S3Object object : s3.listObjectsV2Paginator(
					b -> b.bucket(bucket).prefix(ObjectStoreMode.TEMP.getDirectoryName() + "/")).contents()) {
				// With a TTL of 60 minutes and now at 12:00, an object last written at 10:59 is
				// deleted. One written exactly at the cutoff stays.
				if (object.lastModified().isBefore(cutoff)) {
					delete(object.key());
				}
			}
		} catch (RuntimeException e) {
			// Any runtime failure, even mid-listing, is only logged, so the temp put that started
			// the purge still proceeds. Objects left behind wait for a later scan.
			LOG.warn("Cannot purge expired objects in bucket {}", bucket, e);
		}
	}
}
