package cz.talretro.net.server.services.authn.saml;

import cz.talretro.net.server.services.authn.AuthnProtocolData;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Container for data needed for processing SAML protocol login.
 *
 */
public class SamlProtocolData implements AuthnProtocolData
{

	/**
	 * Fixed so serialized instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = -1697171363472779069L;

	/**
	 * Service provider identification.
	 */
	private String serviceProviderDomain;

	/**
	 * SSO login URL.
	 */
	private String ssoLoginURL;

	/**
	 * Certificate fingerprint.
	 */
	private String certFingerprint;


	/**
	 * Constructor.
	 *
	 * @param spName service provider identifier
	 * @param loginURL SSO login URL
	 *
	 * @see #SamlProtocolData(String, String, String)
	 */
	public SamlProtocolData(String spName, String loginURL)
	{
		// Leaves the fingerprint null, so getCertificateFingerprint returns null for such
		// instances.
		this(spName, loginURL, null);
	}


	/**
	 * Constructor.
	 *
	 * @param spName service provider identifier
	 * @param loginURL SSO login URL
	 * @param certFingerprint certificate fingerprint
	 */
	public SamlProtocolData(String spName, String loginURL, String certFingerprint)
	{
		// No argument checks: any of the three values may be null.
		this.serviceProviderDomain = spName;
		this.ssoLoginURL = loginURL;
		this.certFingerprint = certFingerprint;
	}


	/**
	 * Returns service provider domain.
	 *
	 * @return service provider identification
	 */
	public String getServiceProviderDomain()
	{
		return this.serviceProviderDomain;
	}


	/**
	 * Returns SSO login URL.
	 *
	 * @return SSO login URL
	 */
	public String getSSOLoginURL()
	{
		return this.ssoLoginURL;
	}


	/**
	 * Returns certificate fingerprint.
	 *
	 * @return certificate identification fingerprint
	 */
	public String getCertificateFingerprint()
	{
		return this.certFingerprint;
	}


	@Override
	public String toString()
	{
		// Reflection prints every field, the fingerprint included, into logs such as the debug
		// output of stored requests.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
	}

}
