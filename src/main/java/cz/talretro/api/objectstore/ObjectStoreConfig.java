package cz.talretro.api.objectstore;


/**
 * Settings of the object store for temporary objects ("objectStore.*"), handed to the engine's
 * ObjectStoreFactory. Type "s3" uses the s3 values, "local" (the default) a local directory.
 */
public class ObjectStoreConfig {

	public static final String TYPE_LOCAL = "local";
	public static final String TYPE_S3 = "s3";
	public static final int DEFAULT_TTL_MINUTES = 60;
	/** URLs longer than this are refused by common browsers and proxies */
	public static final int DEFAULT_MAX_URL_LENGTH = 2000;

	private String type = TYPE_LOCAL;
	private String s3Region;
	private String s3Bucket;
	private String s3AccessKey;
	private String s3SecretKey;
	private String localDirectory;
	private int defaultTtlMinutes = DEFAULT_TTL_MINUTES;
	private int maxUrlLength = DEFAULT_MAX_URL_LENGTH;

	public String getType() {
		return type;
	}

	/**
	 * @param type null or blank keeps the default
	 */
	public void setType(String type) {
		if (type != null && !type.trim().isEmpty()) {
			this.type = type.trim().toLowerCase();
		}
	}

	public String getS3Region() {
		return s3Region;
	}

	public void setS3Region(String s3Region) {
		this.s3Region = s3Region;
	}

	public String getS3Bucket() {
		return s3Bucket;
	}

	public void setS3Bucket(String s3Bucket) {
		this.s3Bucket = s3Bucket;
	}

	public String getS3AccessKey() {
		return s3AccessKey;
	}

	public void setS3AccessKey(String s3AccessKey) {
		this.s3AccessKey = s3AccessKey;
	}

	public String getS3SecretKey() {
		return s3SecretKey;
	}

	public void setS3SecretKey(String s3SecretKey) {
		this.s3SecretKey = s3SecretKey;
	}

	/**
	 * @return directory of the local store, null for the system temporary directory
	 */
	public String getLocalDirectory() {
		return localDirectory;
	}

	public void setLocalDirectory(String localDirectory) {
		this.localDirectory = localDirectory;
	}

	public int getDefaultTtlMinutes() {
		return defaultTtlMinutes;
	}

	/**
	 * @param defaultTtlMinutes number of minutes; null or blank keeps the default
	 */
	public void setDefaultTtlMinutes(String defaultTtlMinutes) {
		if (defaultTtlMinutes != null && !defaultTtlMinutes.trim().isEmpty()) {
			this.defaultTtlMinutes = Integer.parseInt(defaultTtlMinutes.trim());
		}
	}

	/**
	 * @return longest URL given out for an object
	 */
	public int getMaxUrlLength() {
		return maxUrlLength;
	}

	/**
	 * @param maxUrlLength number of characters; null or blank keeps the default
	 */
	public void setMaxUrlLength(String maxUrlLength) {
		if (maxUrlLength != null && !maxUrlLength.trim().isEmpty()) {
			this.maxUrlLength = Integer.parseInt(maxUrlLength.trim());
		}
	}

	@Override
	public String toString() {
		return "ObjectStoreConfig[type=" + type + ", s3Region=" + s3Region + ", s3Bucket=" + s3Bucket
				+ ", localDirectory=" + localDirectory + ", defaultTtlMinutes=" + defaultTtlMinutes
				+ ", maxUrlLength=" + maxUrlLength + "]";
	}
}
