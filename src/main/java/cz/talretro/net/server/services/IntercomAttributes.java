/*
 * Defines attribute keys for company and user objects, each constant carrying two key spellings.
 * getKey returns the first spelling when AppConstants reports the ALARA app type, and the second
 * otherwise. Single-argument constants use one key for both. A null in either slot means that
 * attribute has no key for that app type.
 */
package cz.talretro.net.server.services;

import cz.talretro.AppConstants;

/**
 * Package-private, so only this package can use these keys.
 */
interface IntercomAttributes {

    String getKey();

    // For Company/s objects mapping
    enum Company implements IntercomAttributes {
        COMPANY_ID("company_id"), REMOTE_CREATED_AT("remote_created_at"), NAME("name"),
        INSTANCE("instanceName", "Instance"),
        LICENSE_ID("licenseId", "Licence ID"),
        PARENT_LICENSE_ID("parentLicenseId", "Parent license ID"),
        CUSTOMER_NO("CustomerNo", "Customer number"),
        LICENSE_VARIANT("licenseVariant", "plan"),
        LICENSE_STATUS("licenseStatus", "Workflow"),
        LICENSE_IS_TRIAL("isTrial", "Is trial"),
        LICENSE_TYPE("LicenseType", "Rent or Sale"),
        SUBSCRIBE_DATE("subscribeDate", "Paying date"),
        /**
         * Has no key for non-ALARA app types, while RENT_TO, VALID_TO, WARRANTY_TO, MODE,
         * COMPANY_UID and both link constants have no key under ALARA.
         */
        LICENSE_END_DATE("licenseEndDate", null),
        RENT_TO(null, "Rent to"),
        VALID_TO(null, "Valid to"),
        WARRANTY_TO(null, "Warranty to"),
        SERVER_VERSION("serverVersion", "Server version"),
        LAST_LOGIN("lastLogin", "Last login"),
        LIC_KEY("licKey", "License key"),
        EMAIL("email", "Main contact e-mail"),
        COUNTRY("country", "Country code"),
        MONTHLY_SPEND("monthly_spend"), EXT_SERVICE_END("extServiceEnd", "Extended warranty to"),
        SLA_TIER("slaTier", "SLA tier"),
        COMPANIES("companies", "Companies"),
        SUBSCRIBED_USERS("subscribedUsers", "Count of licenses"),
        API_USERS("ApiUsers", "Count of API"),
        REAL_NORMAL_USERS("realNormalUsers", "Real normal users"),
        REAL_READ_ONLY_USERS("realReadOnlyUsers", "Real read-only users"),
        REAL_API_USERS("realApiUsers", "Real API users"),
        INTEGRATION_VERSION_COMPANY("integrationVersionCompany", "Integration version"),
        MODE(null, "Mode"),
        COMPANY_UID(null, "Company identification number"),
        CONTACT_NAME("contactName", "Main contact person"),
        CONTACT_PHONE("contactPhone", "Main contact phone"),
        ADMINISTRATION_LINK(null, "Administration link"),
        CUSTOMER_LINK(null, "Customer link");

        private final String key;
        private final String keyCs;

        /**
         * Reuses the same key for both app types.
         */
        Company(String key) {
            this(key, key);
        }

        Company(String key, String keyCs) {
            this.key = key;
            this.keyCs = keyCs;
        }

        @Override
        public String getKey() {
            // Example: INSTANCE gives "instanceName" under ALARA and "Instance" otherwise;
            // COMPANY_ID gives "company_id" in both cases.
            return AppConstants.getAppType() == AppConstants.AppType.ALARA ? key : keyCs;
        }
    }

    // For User/s objects mapping only
    enum User implements IntercomAttributes {
        /**
         * INSTANCE, INSTANCE_URL and PHONE have keys only under ALARA and return null otherwise.
         */
        USER_ID("user_id"), CREATED_AT("created_at"), INSTANCE("instance", null),
        INSTANCE_URL("instanceUrl",null),
        NAME("name"), EMAIL("email"), PHONE("phone", null),
        USER_TYPE("userType", "User type"),
        LANGUAGE("language", "Language"),
        ACCESSIBLE_COMPANIES("accessibleCompanies", "Accessible companies"),
        LAST_LOGIN("lastUserLogin", "Last user login"),
        COMPANY("company"),
        INTEGRATION_VERSION("integrationVersionUser", "Integration version user");

        private final String keyCh;
        private final String keyCz;

        User(String keyCh) {
            this(keyCh, keyCh);
        }

        User(String keyCh, String keyCz) {
            this.keyCh = keyCh;
            this.keyCz = keyCz;
        }

        @Override
        public String getKey() {
            // Uses the same app-type rule as Company.getKey, with keyCh for ALARA and keyCz for
            // every other app type.
            return AppConstants.getAppType() == AppConstants.AppType.ALARA ? keyCh : keyCz;
        }
    }
}
