/*
 * Jackson-mapped CouchDB document of type "user" that carries heslo, a database login, OTP values,
 * permission flags, deleted and blocked state, profile data, and token and date pairs for reset,
 * refresh and last activity. Nearly every accessor binds to a JSON key through @JsonProperty, with
 * snake_case and camelCase keys mixed, so the Java name does not always match the stored key.
 * Seven setters return this for chaining while the rest return void. getJmeno has no field behind
 * it and returns the inherited app id.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class CouchUser extends ConventionDocument {

    /**
     * Written out literally rather than built from TYPE as CouchPrecreate does, so changing TYPE
     * leaves this prefix as it is.
     */
    public static final String ID_PART = "user#";
    public static final String TYPE = "user";

    private String uuid;
    private String heslo;
    private String skupina;
    private String dbPassword;
    private String dbUsername;
    private String otpSecret;
    private String otpPrefix;
    /**
     * The permission flags are primitive booleans whose names match their JSON keys; a document
     * missing one of these keys deserializes with that flag false.
     */
    private boolean create_company;
    private boolean manage_all;
    private boolean change_password;
    private boolean create_user;
    private boolean delete_company;
    private boolean grant_permission;
    private boolean license_mgmt;
    /**
     * Deletion is kept as a flag on the document; setting it in this class removes nothing else.
     */
    private boolean deleted;
    private boolean blocked;
    /**
     * Held separately from blocked: setBlocked(false) leaves this text as it was.
     */
    private String blocked_text;
    /**
     * Nothing in this class fills the creation time, so a new instance holds null here until a
     * caller sets it.
     */
    private Date created;
    private String ssoIdentifier;
    private String defaultRole;
    private boolean overrideRole;
    private String givenName;
    private String familyName;
    private String email;
    private String mobile;
    /**
     * systemUser is a boolean and userType a free string; nothing here checks that the two agree.
     */
    private boolean systemUser;
    private String userType;
    /**
     * resetToken and resetTokenValidTo are independent fields: this class stores the expiry but
     * never compares it with the current time, and setting one does not touch the other.
     */
    private String resetToken;
    private Date resetTokenValidTo;
    /**
     * Same token-plus-expiry pairing as the reset fields, but these setters return this, e.g.
     * user.setRefreshToken(t).setRefreshTokenValidTo(d).
     */
    private String refreshToken;
    private Date refreshTokenValidTo;
    private Date lastLoginDate;
    private Date lastApiDate;
    /**
     * Primitive boolean, so API access reads as false for any document without the
     * apiAccessEnabled key.
     */
    private boolean apiAccessEnabled;

    @JsonIgnore
    public String getJmeno() {
        return getAppId();
    }

    @JsonProperty("heslo")
    public String getHeslo() {
        return heslo;
    }

    @JsonProperty("heslo")
    public void setHeslo(String heslo) {
        this.heslo = heslo;
    }

    @JsonProperty("skupina")
    public String getSkupina() {
        return skupina;
    }

    @JsonProperty("skupina")
    public void setSkupina(String skupina) {
        this.skupina = skupina;
    }

    @JsonProperty("create_company")
    public boolean isCreate_company() {
        return create_company;
    }

    @JsonProperty("create_company")
    public void setCreate_company(boolean create_company) {
        this.create_company = create_company;
    }

    @JsonProperty("manage_all")
    public boolean isManage_all() {
        return manage_all;
    }

    @JsonProperty("manage_all")
    public void setManage_all(boolean manage_all) {
        this.manage_all = manage_all;
    }



    @JsonProperty("create_user")
    public boolean isCreate_user() {
        return create_user;
    }

    @JsonProperty("create_user")
    public void setCreate_user(boolean create_user) {
        this.create_user = create_user;
    }

    @JsonProperty("change_password")
    public boolean isChange_password() {
        return change_password;
    }

    @JsonProperty("change_password")
    public void setChange_password(boolean change_password) {
        this.change_password = change_password;
    }

    @JsonProperty("delete_company")
    public boolean isDelete_company() {
        return delete_company;
    }

    @JsonProperty("delete_company")
    public void setDelete_company(boolean delete_company) {
        this.delete_company = delete_company;
    }

    @JsonProperty("grant_permission")
    public boolean isGrant_permission() {
        return grant_permission;
    }

    @JsonProperty("grant_permission")
    public void setGrant_permission(boolean grant_permission) {
        this.grant_permission = grant_permission;
    }

    @JsonProperty("license_mgmt")
    public boolean isLicense_mgmt() {
        return license_mgmt;
    }

    @JsonProperty("license_mgmt")
    public void setLicense_mgmt(boolean license_mgmt) {
        this.license_mgmt = license_mgmt;
    }

    @JsonProperty("deleted")
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Returns this so the call can be chained, e.g. user.setDeleted(true).setUuid(id).
     */
    @JsonProperty("deleted")
    public CouchUser setDeleted(boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    @JsonProperty("blocked")
    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Returns void, unlike setDeleted, so it cannot sit inside a chain of setters.
     */
    @JsonProperty("blocked")
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @JsonProperty("blocked_text")
    public String getBlocked_text() {
        return blocked_text;
    }

    @JsonProperty("blocked_text")
    public void setBlocked_text(String blocked_text) {
        this.blocked_text = blocked_text;
    }

    @JsonProperty("created")
    public Date getCreated() {
        return created;
    }

    @JsonProperty("created")
    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Stored under the camelCase key "dbPassword", unlike snake_case keys such as
     * "sso_identifier"; renaming the field alone does not change the stored key because the
     * annotation fixes it.
     */
    @JsonProperty("dbPassword")
    public String getDbPassword() {
        return dbPassword;
    }

    @JsonProperty("dbPassword")
    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    /**
     * otpSecret and otpPrefix are plain strings kept exactly as given; no OTP computation happens
     * in this class.
     */
    @JsonProperty("otpSecret")
    public String getOtpSecret() {
        return otpSecret;
    }

    @JsonProperty("otpSecret")
    public void setOtpSecret(String otpSecret) {
        this.otpSecret = otpSecret;
    }

    @JsonProperty("otpPrefix")
    public String getOtpPrefix() {
        return otpPrefix;
    }

    @JsonProperty("otpPrefix")
    public void setOtpPrefix(String otpPrefix) {
        this.otpPrefix = otpPrefix;
    }

    /**
     * The key is "sso_identifier" although the field is ssoIdentifier; the annotation on both
     * accessors fixes that name.
     */
    @JsonProperty("sso_identifier")
    public String getSsoIdentifier() {
        return ssoIdentifier;
    }

    @JsonProperty("sso_identifier")
    public void setSsoIdentifier(String ssoIdentifier) {
        this.ssoIdentifier = ssoIdentifier;
    }

    @JsonProperty("dbUsername")
    public String getDbUsername() {
        return dbUsername;
    }

    @JsonProperty("dbUsername")
    public void setDbUsername(String username) {
        this.dbUsername = username;
    }

    @JsonProperty("given_name")
    public String getGivenName() {
        return givenName;
    }

    @JsonProperty("given_name")
    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    @JsonProperty("family_name")
    public String getFamilyName() {
        return familyName;
    }

    @JsonProperty("family_name")
    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonProperty("mobile")
    public String getMobile() {
        return mobile;
    }

    @JsonProperty("mobile")
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * defaultRole and overrideRole are stored independently; this class gives overrideRole no
     * effect on what defaultRole returns.
     */
    @JsonProperty("default_role")
    public String getDefaultRole() {
        return defaultRole;
    }

    @JsonProperty("default_role")
    public void setDefaultRole(String defaultRole) {
        this.defaultRole = defaultRole;
    }

    @JsonProperty("override_role")
    public boolean isOverrideRole() {
        return overrideRole;
    }

    @JsonProperty("override_role")
    public void setOverrideRole(boolean overrideRole) {
        this.overrideRole = overrideRole;
    }

    @JsonProperty("system_user")
    public boolean isSystemUser() {
        return systemUser;
    }

    @JsonProperty("system_user")
    public void setSystemUser(boolean systemUser) {
        this.systemUser = systemUser;
    }

    /**
     * The "user_type" name given here becomes the JSON key for the whole userType property.
     */
    @JsonProperty("user_type")
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    @JsonProperty("resetToken")

    public String getResetToken() {
        return resetToken;
    }

    @JsonProperty("resetToken")
    public void setResetToken(String resetToken) {
        this.resetToken = resetToken;
    }

    @JsonProperty("resetTokenValidTo")
    public Date getResetTokenValidTo() {
        return resetTokenValidTo;
    }

    @JsonProperty("resetTokenValidTo")
    public void setResetTokenValidTo(Date resetTokenValidTo) {
        this.resetTokenValidTo = resetTokenValidTo;
    }

    /**
     * uuid is a stored field of its own, separate from the inherited app id that getJmeno returns.
     */
    @JsonProperty("uuid")
    public String getUuid() {
        return uuid;
    }

    @JsonProperty("uuid")
    public CouchUser setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @JsonProperty("refreshToken")
    public String getRefreshToken() {
        return refreshToken;
    }

    @JsonProperty("refreshToken")
    public CouchUser setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    @JsonProperty("refreshTokenValidTo")
    public Date getRefreshTokenValidTo() {
        return refreshTokenValidTo;
    }

    @JsonProperty("refreshTokenValidTo")
    public CouchUser setRefreshTokenValidTo(Date refreshTokenValidTo) {
        this.refreshTokenValidTo = refreshTokenValidTo;
        return this;
    }

    /**
     * lastLoginDate and lastApiDate are only stored here; nothing in this class updates them by
     * itself.
     */
    @JsonProperty("lastLoginDate")
    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    @JsonProperty("lastLoginDate")
    public CouchUser setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
        return this;
    }

    @JsonProperty("lastApiDate")
    public Date getLastApiDate() {
        return lastApiDate;
    }

    @JsonProperty("lastApiDate")
    public CouchUser setLastApiDate(Date lastApiDate) {
        this.lastApiDate = lastApiDate;
        return this;
    }

    @JsonProperty("apiAccessEnabled")
    public boolean isApiAccessEnabled() {
        return apiAccessEnabled;
    }

    @JsonProperty("apiAccessEnabled")
    public CouchUser setApiAccessEnabled(boolean apiAccessEnabled) {
        this.apiAccessEnabled = apiAccessEnabled;
        return this;
    }

    /**
     * Prints every field this class declares but nothing inherited, such as the app id; null
     * values appear as "null" and Dates through Date.toString.
     */
    @Override
    public String toString() {
        return "CouchUser{" +
                "heslo='" + heslo + '\'' +
                ", skupina='" + skupina + '\'' +
                ", dbPassword='" + dbPassword + '\'' +
                ", dbUsername='" + dbUsername + '\'' +
                ", otpSecret='" + otpSecret + '\'' +
                ", otpPrefix='" + otpPrefix + '\'' +
                ", create_company=" + create_company +
                ", manage_all=" + manage_all +
                ", change_password=" + change_password +
                ", create_user=" + create_user +
                ", delete_company=" + delete_company +
                ", grant_permission=" + grant_permission +
                ", license_mgmt=" + license_mgmt +
                ", deleted=" + deleted +
                ", blocked=" + blocked +
                ", blocked_text='" + blocked_text + '\'' +
                ", created=" + created +
                ", ssoIdentifier='" + ssoIdentifier + '\'' +
                ", defaultRole='" + defaultRole + '\'' +
                ", overrideRole=" + overrideRole +
                ", givenName='" + givenName + '\'' +
                ", familyName='" + familyName + '\'' +
                ", email='" + email + '\'' +
                ", mobile='" + mobile + '\'' +
                ", systemUser=" + systemUser +
                ", userType='" + userType + '\'' +
                ", resetToken='" + resetToken + '\'' +
                ", resetTokenValidTo='" + resetTokenValidTo + '\'' +
                ", uuid='" + uuid + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", refreshTokenValidTo='" + refreshTokenValidTo + '\'' +
                ", lastLoginDate='" + lastLoginDate + '\'' +
                ", lastApiDate='" + lastApiDate + '\'' +
                ", apiAccessEnabled='" + apiAccessEnabled + '\'' +
                '}';
    }

}
