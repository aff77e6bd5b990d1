package cz.talretro.vo.license;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The content of a verified licence as the server uses it: identity, variant and life-cycle
 * stage, limits and validity dates, the licensed features and legislations (country codes).
 * <p>
 * A limit of -1 means unlimited, 0 means none allowed. Filled by the licence reader
 * ({@code cz.talretro.service.LicenseHelper}) through the setters.
 */
public class License implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Unlimited count. */
	public static final int UNLIMITED = -1;

	/** Features that give access to the REST API. */
	private static final String FEATURE_REST_API_RO = "rest-api-ro";
	private static final String FEATURE_REST_API_RW = "rest-api-rw";

	private String id;
	private String key;
	private Integer serial;
	private String name;
	private String customerNo;
	private String variant;
	private String workflow;
	private LicencingMethod licencingMethod = LicencingMethod.CONCURRENT_USERS;
	private int namedUsers = UNLIMITED;
	private Integer apiUsers;
	private int viewers = UNLIMITED;
	private int writers = UNLIMITED;
	private int companies = UNLIMITED;
	private Calendar validFrom;
	private Calendar validTo;
	private Calendar rentTo;
	private Calendar warrantyTo;
	private Set<String> features = new LinkedHashSet<>();
	private Set<String> legislations = new LinkedHashSet<>();

	public License() {
	}

	/** Licence id (the licence number). */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** Licence key, used to download the licence again. */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/** Serial number of this issue of the licence; grows with each change. */
	public Integer getSerial() {
		return serial;
	}

	public void setSerial(Integer serial) {
		this.serial = serial;
	}

	/** Name of the licensee. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCustomerNo() {
		return customerNo;
	}

	public void setCustomerNo(String customerNo) {
		this.customerNo = customerNo;
	}

	/** Product variant, e.g. "start". */
	public String getVariant() {
		return variant;
	}

	public void setVariant(String variant) {
		this.variant = variant;
	}

	/** Life-cycle stage code, see {@link LicenseConstants.Workflow}. */
	public String getWorkflow() {
		return workflow;
	}

	public void setWorkflow(String workflow) {
		this.workflow = workflow;
	}

	public LicencingMethod getLicencingMethod() {
		return licencingMethod;
	}

	public void setLicencingMethod(LicencingMethod licencingMethod) {
		this.licencingMethod = licencingMethod;
	}

	/** Named (normal) users allowed; -1 when the licence does not count named users. */
	public int getNamedUsers() {
		return namedUsers;
	}

	public void setNamedUsers(int namedUsers) {
		this.namedUsers = namedUsers;
	}

	/** REST API users as stated in the licence, or null when it states none. */
	public Integer getApiUsers() {
		return apiUsers;
	}

	public void setApiUsers(Integer apiUsers) {
		this.apiUsers = apiUsers;
	}

	/** REST API users allowed: the stated count, unlimited when none is stated. */
	public int getEffectiveApiUsers() {
		return apiUsers != null ? apiUsers : UNLIMITED;
	}

	/** Whether the number of REST API users is limited. */
	public boolean isLimitRestApiUsers() {
		return getEffectiveApiUsers() != UNLIMITED;
	}

	/** Whether API access may be enabled for users, i.e. the REST API is licensed. */
	public boolean isRestApiAccessEnableable() {
		return features.contains(FEATURE_REST_API_RO) || features.contains(FEATURE_REST_API_RW);
	}

	/** Concurrent read-only connections allowed. */
	public int getViewers() {
		return viewers;
	}

	public void setViewers(int viewers) {
		this.viewers = viewers;
	}

	/** Concurrent read-write connections allowed. */
	public int getWriters() {
		return writers;
	}

	public void setWriters(int writers) {
		this.writers = writers;
	}

	/** Companies allowed. */
	public int getCompanies() {
		return companies;
	}

	public void setCompanies(int companies) {
		this.companies = companies;
	}

	public Calendar getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Calendar validFrom) {
		this.validFrom = validFrom;
	}

	/** End of validity, or null for a licence without end. */
	public Calendar getValidTo() {
		return validTo;
	}

	public void setValidTo(Calendar validTo) {
		this.validTo = validTo;
	}

	/** End of the rental period; null for a bought licence. */
	public Calendar getRentTo() {
		return rentTo;
	}

	public void setRentTo(Calendar rentTo) {
		this.rentTo = rentTo;
	}

	/** End of the warranty (the right to new versions). */
	public Calendar getWarrantyTo() {
		return warrantyTo;
	}

	public void setWarrantyTo(Calendar warrantyTo) {
		this.warrantyTo = warrantyTo;
	}

	/** Licensed feature keys. */
	public Set<String> getFeatures() {
		return Collections.unmodifiableSet(features);
	}

	public void setFeatures(Set<String> features) {
		this.features = new LinkedHashSet<>(features);
	}

	/** Licensed legislations (country codes). */
	public Set<String> getLegislations() {
		return Collections.unmodifiableSet(legislations);
	}

	public void setLegislations(Set<String> legislations) {
		this.legislations = new LinkedHashSet<>(legislations);
	}

	@Override
	public String toString() {
		return "License[" + id + ", " + variant + "]";
	}
}
