package cz.talretro.net.server.services;

import com.sun.jersey.spi.container.ContainerRequest;

import cz.talretro.AppConstants;
import cz.talretro.api.AdminHelper;
import cz.talretro.api.HostAndPort;
import cz.talretro.net.server.Authentication;
import cz.talretro.net.server.CurrentHostAndPort;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSServerStateException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSValidationUtil;
import cz.talretro.vo.UserInfo;

import java.net.URI;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordResetResource {

    private static final Logger LOG = LoggerFactory.getLogger(PasswordResetResource.class);

    public static final int MAX_PASSWORD_LENGTH = 255;
    public static final int MAX_EMAIL_LENGTH = 255;
    public static final String RESOURCE_PATH = "/password-reset";
    public static final String RESOURCE_PATH_V2 = "/v2/password-reset";
    public static final String RESOURCE_PATH_V3 = "/v3/password-reset";
    public static final String API_SENT_EMAIL_PATH = "/send-email";
    public static final String API_PASSWORD_RESET_PATH = "/set-password";

    private final AdminHelper adminHelper;
    private final UserLoginManager userLoginManager;
    private final Authentication authentication;
    private final CompanyManager companyManager;

    /**
     * Creates resource for reseting user password.
     *
     * @param adminHelper used for sending user emails
     */
    public PasswordResetResource(
            final AdminHelper adminHelper,
            final UserLoginManager userLoginManager,
            final Authentication authentication,
            final CompanyManager companyManager) {

        this.adminHelper = adminHelper;
        this.userLoginManager = userLoginManager;
        this.authentication = authentication;
        this.companyManager = companyManager;
    }

    /**
     * User wrapper to specify user email during self-password reset process. The wrapper class should be used as
     * primary payload for {@link PasswordResetResource#apiSendResetToken} method.
     *
     * The email is used to identify a user in the system and to send corresponding password reset token
     * by an email to the user.
     */
    @XmlRootElement(name = "talretro")
    public static class SendResetTokenRequest {

        private String email;

        public String getEmail() {
            return email;
        }

        public void setEmail(final String email) {
            this.email = email;
        }
    }

    /**
     * User wrapper to sent user reset information during self-password reset modification. The wrapper class
     * should be used as primary payload for {@link PasswordResetResource#apiSetPassword} method.
     *
     * The type contains reset token, that our service sent earlier and newly changed password.
     */
    @XmlRootElement(name = "talretro")
    public static class SetPasswordRequest {

        private String resetToken;
        private String password;

        public String getResetToken() {
            return resetToken;
        }

        public void setResetToken(final String token) {
            this.resetToken = token;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(final String password) {
            this.password = password;
        }

    }

    /**
     * Sends email with reset token to user. It is entry point for user for his password reset.
     *
     * @param httpHeaders request headers with information about source and language
     * @param request     wrapper with target user email
     * @return 200: successfully sent email with reset code
     * 400: not valid email for sending email
     */
    @POST
    @Path(API_SENT_EMAIL_PATH)
    @Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Response apiSendResetToken(
            @Context final HttpHeaders httpHeaders,
            final SendResetTokenRequest request) throws WSBusinessException {
        return apiSendResetTokenPUT(httpHeaders, request);
    }

    /**
     * PUT variant of {@link #apiSendResetToken}; behaves the same.
     */
    @PUT
    @Path(API_SENT_EMAIL_PATH)
    @Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Response apiSendResetTokenPUT(
            @Context final HttpHeaders httpHeaders,
            final SendResetTokenRequest request) throws WSBusinessException {

        String email = request.getEmail();
        Locale locale = LocaleResolver.getLocale(httpHeaders);

        if (StringUtils.isBlank(email)) {
            throw new InvalidEmailException(getText(locale, "incorrectEmailType"));
        } else if (email.length() > MAX_EMAIL_LENGTH) {
            throw new InvalidEmailException(getText(locale, "emailTooLong", MAX_EMAIL_LENGTH));
        }

        if (!WSValidationUtil.isValidEmail(email)) {
            throw new InvalidEmailException(getText(locale, "incorrectEmailType"));
        }

        try {
            sendResetToken(httpHeaders, email);
        } catch (final WSServerStateException e) {
            LOG.error("Sending reset token failed, due to bad server state: " + e.getState(), e);
            throw new WSBusinessException(getText(locale, "passwordResetNotSupported"));
        } catch (final Exception e) {
            LOG.error("Sending reset token unexpectedly failed: " + e.getMessage(), e);
            throw new WSBusinessException(getText(locale, "emailWithTokenFailed"));
        }

        return Response.ok().build();
    }

    private void sendResetToken(final HttpHeaders httpHeaders, final String email) throws WSBusinessException,
            WSServerStateException {

        final CentralServerDatabase centralServerDatabase = (CentralServerDatabase) FlexiContainer
                .getMainComponent(CentralServerDatabase.class);

        Optional<UserInfo> userInfo = centralServerDatabase.findUserByEmail(email);

        if (userInfo.isPresent()) {

            String token = userLoginManager.generateResetToken();
            Date validTo = userLoginManager.generateResetTokenValidTo();

            String username = userInfo.get().getUsername();
            Locale locale = LocaleResolver.getLocale(httpHeaders);
            centralServerDatabase.setResetToken(userInfo.get().getUsername(), token, validTo);

            try {
                String resetLink = getResetLink(token, httpHeaders);
                adminHelper.sendResetTokenEmail(locale, email, username, token, resetLink, validTo);

                LOG.info("Sent password reset token: User: {}", username);

            } catch (final WSBusinessException e) {
                centralServerDatabase.clearResetToken(username);
                throw e;
            }

        } else {
            LOG.info("Sent password reset token: User with email: {} wasn't found.", email);
        }
    }

    private String getResetLink(final String token, HttpHeaders httpHeaders) {
        String url = "";
        if (httpHeaders instanceof ContainerRequest) {
            final URI requestUri = ((ContainerRequest) httpHeaders).getBaseUri();
            url += requestUri.getScheme() + "://" + requestUri.getAuthority();
        } else {
            HostAndPort hostAndPort = CurrentHostAndPort.get();
            String port = "";
            if (hostAndPort.getPort() > 0) {
                port = ":" + hostAndPort.getPort();
            }
            url += "https" + "://" + hostAndPort.getHost() + port;
        }

        url += AppConstants.getWuiPath() + "/password-reset/" + token;

        return url;
    }

    private String getText(Locale locale, String msgKey, Object... params) {
        return companyManager.getText(locale.getLanguage(), "message", msgKey, params);
    }

    /**
     * Sets new password to user. Reset token used for identifying intended user.
     * Furthermore, searches user in db according to reset token.
     *
     * @param httpHeaders request headers with information about source and language
     * @param request     encapsulates new password and user identifying reset token
     * @return 200: successfully changed password
     * 400: invalid password or reset token
     */
    @POST
    @Path(API_PASSWORD_RESET_PATH)
    @Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Response apiSetPassword(
            @Context final HttpHeaders httpHeaders,
            final SetPasswordRequest request) throws WSBusinessException {

        return apiSetPasswordPut(httpHeaders, request);
    }

    /**
     * PUT variant of {@link #apiSetPassword}; behaves the same.
     */
    @PUT
    @Path(API_PASSWORD_RESET_PATH)
    @Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Response apiSetPasswordPut(
            @Context final HttpHeaders httpHeaders,
            final SetPasswordRequest request) throws WSBusinessException {

        String password = request.getPassword();
        String token = request.getResetToken();
        final Locale locale = LocaleResolver.getLocale(httpHeaders);
        /*
         * Without a password only the validity of the reset token is checked.
         */
        if (password == null) {
            if (!isTokenPresentInDb(token)) {
                throw new InvalidTokenException(getText(locale, "invalidResetToken"));
            }
        } else {
            try {
                setPassword(locale, token, password);
            } catch (final InvalidTokenException e) {
                LOG.warn("Atempt to set password with invalid token:" + e.getMessage(), e);
                throw new InvalidTokenException(getText(locale, "invalidResetToken"));
            } catch (final InvalidPasswordException e) {
                LOG.warn("Atempt to set invalid password:" + e.getMessage(), e);
                throw e;
            } catch (final Exception e) {
                LOG.error("New password set unexpectedly failed:" + e.getMessage(), e);
                throw new WSBusinessException(getText(locale, "passwordNotChanged"));
            }
        }

        return Response.ok().build();
    }

    private boolean isTokenPresentInDb(final String token) {

        final CentralServerDatabase centralServerDatabase = (CentralServerDatabase) FlexiContainer
                .getMainComponent(CentralServerDatabase.class);

        UserInfo userInfo = centralServerDatabase.findUserByResetToken(token);
        return userInfo != null;
    }

    /**
     * Sets new password of the user found by reset token parameter.
     *
     * @param token    reset token which is the criteria and identification for finding user in db
     * @param password used for setting user's new password
     */
    public void setPassword(final Locale locale, final String token, final String password)
            throws InvalidPasswordException, InvalidTokenException {

        final CentralServerDatabase centralServerDatabase = (CentralServerDatabase) FlexiContainer
                .getMainComponent(CentralServerDatabase.class);

        /* check params */
        if (StringUtils.isBlank(token)) {
            throw new InvalidTokenException(getText(locale, "missingResetToken"));
        }

        if (StringUtils.isBlank(password)) {
            throw new InvalidPasswordException(getText(locale, "emptyPasswordField"));
        }

        if (password.length() > MAX_PASSWORD_LENGTH) {
            throw new InvalidPasswordException(getText(locale, "passwordTooLong", MAX_PASSWORD_LENGTH));
        }

        UserInfo ui = centralServerDatabase.findUserByResetToken(token);
        if (ui != null) {
            int quality = DatabaseManagerFactory.instance().getAuthentication().
                    verifyPasswordQuality(ui.getUsername(), password, null);
            if (quality == 0) {
                throw new InvalidPasswordException(
                        getText(locale, "uzivatelESlabeHeslo",
                                String.valueOf(companyManager.getContextFactory().getPasswordMinimumSize())));
            }
            String encryptedPassword = authentication.encryptPassword(password);
            centralServerDatabase.changeUserPassword(ui, encryptedPassword);

        } else {
            throw new InvalidTokenException("Invalid token");
        }
    }

    /**
     * Exception for inserting invalid reset token.
     */
    public static class InvalidTokenException extends WSBusinessException {

        public InvalidTokenException(final String message) {
            super(message);
        }
    }

    /**
     * Exception for inserting invalid password.
     */
    public static class InvalidPasswordException extends WSBusinessException {

        public InvalidPasswordException(final String message) {
            super(message);
        }
    }

    /**
     * Exception for inserting invalid email.
     */
    public static class InvalidEmailException extends WSBusinessException {

        public InvalidEmailException(final String message) {
            super(message);
        }
    }
}
