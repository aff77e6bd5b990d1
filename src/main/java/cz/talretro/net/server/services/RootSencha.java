/*
 * Serves the root HTML pages (admin, auth and companies) and acts as the model those page
 * templates read from. Each page handler wraps this object in a Viewable, and the template then
 * calls back into the getters. Those getters build the authentication-type choices, filtered by
 * the license, and the identity-provider settings. Service URLs are rebuilt from the scheme, user
 * info, host and port of the request URI, so the settings point back at the address the client
 * used.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.AppConstants;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.services.authn.AuthnProtocol;
import cz.talretro.net.server.services.authn.saml.SamlNameIdFormat;
import cz.talretro.service.AuthnType;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.LicensableFeature;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RootSencha extends AbstractSencha {

	private static final Logger LOG = LoggerFactory.getLogger(RootSencha.class);

	private final RootResource rootResource;
	private final URI requestUri;

	public RootSencha(Locale locale, RootResource rootResource, SecurityContext securityContext, URI requestUri) {
		super(locale, securityContext);

		this.rootResource = rootResource;
		this.requestUri = requestUri;
	}

	@Override
	public String getPrefix() {
		return "root";
	}

	public String getName() {
		return "!!!" + AppConstants.getApplicationTitle();
	}

	@Path("/admin")
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response getAdmin() {
		// The instance itself is the view model, so the template can reach
		// getAuthnTypeOptionsModel, getIdpSettingsModel and getClusteringEnabled.
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(new Viewable("/root/admin", this)).build();
	}

	@Path("/auth")
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response getAuth() {
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(new Viewable("/root/auth", this)).build();
	}

	@Path("/c")
	@Produces(MediaType.TEXT_HTML)
	@GET
	public Response getCompanies() {
		return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(new Viewable("/root/companies", this)).build();
	}

	public boolean isFeatureEnabled(LicensableFeature feature) {
		// A feature that is not licensable counts as enabled outright; otherwise the decision
		// falls to the key-based check below.
		return !feature.isLicensableFeature() || isFeatureEnabled(feature.getFeatureKey());
	}

	public boolean isFeatureEnabled(String featureKey) {
		// A null key counts as enabled; any other key is looked up in the license for the current
		// security context.
		return featureKey == null || CsLicenseHelper.instance(getSecurityContext()).hasFeature(featureKey);
	}

	/**
	 * One entry of the authentication-type choice list; selected is set only by
	 * getAuthnTypeOptionsModel, after the option has passed the license filter.
	 */
	public class AuthnTypeOption {
		private final AuthnType type;
		private boolean selected;

		AuthnTypeOption(AuthnType type) {
			this.type = type;
		}

		public String getId() {
			return type.name();
		}

		public boolean isEnabled() {
			// Uses the enclosing instance's license check, so the result depends on that
			// instance's security context.
			return RootSencha.this.isFeatureEnabled(type);
		}

		public boolean isSelected() {
			return selected;
		}
	}

	public Collection<AuthnTypeOption> getAuthnTypeOptionsModel() {
		Collection<AuthnTypeOption> options = new ArrayList<>();
		options.add(new AuthnTypeOption(AuthnType.INTERNAL));
		options.add(new AuthnTypeOption(AuthnType.OPENID));
		options.add(new AuthnTypeOption(AuthnType.SAML));

		// The stored authentication type is read once and compared by identity against each
		// option's type.
		AuthnType authnTypeSelected = DatabaseManagerFactory.instance().getVariables().getAuthnType();

		Collection<AuthnTypeOption> onlyEnabledOptions = new ArrayList<>();
		for (AuthnTypeOption ato : options) {
			if (ato.isEnabled()) {
				onlyEnabledOptions.add(ato);
				// Only options that survive the filter get a selection flag. For example, if SAML
				// is stored but its feature is unlicensed, the SAML option is dropped and none of
				// the returned options is marked selected.
				ato.selected = ato.type == authnTypeSelected;
			}
		}

		return onlyEnabledOptions;
	}

	public boolean getClusteringEnabled() {
		// The cast assumes the principal is a TalreTroPrincipal, and the context comes from
		// rootResource rather than the one given to this object's constructor.
		TalreTroPrincipal user = (TalreTroPrincipal) rootResource.getSecurityContext().getUserPrincipal();
		return user.getPermissions().canAccessClusterStatus();
	}

	public class IdpConfigurationOption {
		private final String id;
		private final String value;

		IdpConfigurationOption(String id, String value) {
			this.id = id;
			this.value = value;
		}

		public String getId() {
			return id;
		}

		public String getValue() {
			return value;
		}
	}

	public Collection<IdpConfigurationOption> getIdpSettingsModel(String authProtocol) {
		Collection<IdpConfigurationOption> options = new ArrayList<>();
		// Protocols other than SAML and OPENID fall through to an empty consumer URL.
		options.add(new IdpConfigurationOption("response_consumer_url", getSsoLoginUrl(AuthnProtocol.safeValueOf(authProtocol))));
		options.add(new IdpConfigurationOption("single_logout_url", getServiceUrl("/login-logout/logout")));
		// Only SAML gets a name_id_format entry, so an OPENID request yields two options and a
		// SAML request yields three.
		if (AuthnProtocol.SAML.name().equals(authProtocol)) {
			options.add(new IdpConfigurationOption("name_id_format", SamlNameIdFormat.EMAIL_ADDRESS.getNSConstant()));
		}

		return options;
	}

	private String getSsoLoginUrl(AuthnProtocol authnProtocol) {
		switch (authnProtocol) {
			case SAML:
				return getServiceUrl("/login-logout/sso-saml");
			case OPENID:
				return getServiceUrl("/login-logout/sso-openid");
			default:
				return "";
		}
	}

	private String getServiceUrl(String servicePath) {
		try {
			URI result = new URI(requestUri.getScheme(), requestUri.getUserInfo(), requestUri.getHost(), requestUri.getPort(),
					servicePath, null, null);
			return result.toString();
		} catch (URISyntaxException e) {
			LOG.error("getSsoLoginUrlForSaml failed:", e);
			// On a malformed URI the view receives an empty string instead of an error.
			return "";
		}
	}
}
