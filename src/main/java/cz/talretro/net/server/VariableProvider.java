/*
 * Reads server-wide settings: login and single-sign-on options, authentication type, allowed CORS
 * origin, web theme, cloud override directory, the JDBC and registration-prompt switches and
 * remote logout mode. It also decides, for a given security context, whether a server variable is
 * visible and editable.
 */
package cz.talretro.net.server;

import cz.talretro.api.RemoteLogoutMode;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.service.AuthnType;

import javax.ws.rs.core.SecurityContext;

public interface VariableProvider {
	public boolean getOTPRequire();
	public boolean getWebDisableHtmlLogin();
	public AuthnType getAuthnType();
	public String getSSOLoginURL();
	public String getSSOLogoutURL();
	public String getSSOChangePasswordURL();
	public String getServiceProviderID();
	public String getSsoCertFingerprint();
	public boolean getVariableVisible(SecurityContext securityContext, ServerVariables var);
	public boolean getVariableEditable(SecurityContext securityContext,ServerVariables var);
	public String getAccessControlAllowOrigin();
	public String getWebTheme();
	public String getCloudOverrideDir();
	public boolean getAllowJDBC();
	public boolean getShowRegistrationEmailPrompt();
	public RemoteLogoutMode getRemoteLogoutMode();
}
