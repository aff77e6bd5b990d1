package cz.talretro.net.server.services.authn.registry;

import cz.talretro.net.server.services.authn.Args;
import cz.talretro.net.server.services.authn.AuthnProtocol;
import cz.talretro.net.server.services.authn.AuthnProtocolData;

import java.io.Serializable;
import java.time.Instant;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Served as container for delivering SSO request status between login and response (and some
 * others) handler pages.
 *
 */
public class AuthnRequest<T extends AuthnProtocolData> implements Serializable
{

	private AuthnProtocol type;

	private AuthnRequestId requestId;

	private String returnUrl;

	/**
	 * Set once in the constructor from Instant.now(), and isTimedOut compares against it, so it
	 * records creation time, not last use.
	 */
	Instant instant;

	private String responseConsumerUrl;

	private T protocolData;


	/**
	 * Constructor. The request is assigned by new {@link #instant} value implicitly.
	 *
	 * @param type protocol type assigned to the object
	 * @param id request identifier
	 * @param returnUrl OPTIONAL return URL (target for redirection after succesful authentication)
	 * @param responseConsumerURL URL for handling authentication response
	 * @param protocolData SSO protocol-specific authentication data structure
	 */
	AuthnRequest(AuthnProtocol type, AuthnRequestId id, String returnUrl, String responseConsumerURL, T protocolData)
	{
		// Only returnUrl goes unchecked and may be null; responseConsumerURL must be non-empty and
		// the rest non-null.
		Args.notNull(type);
		Args.notNull(id);
		Args.notEmpty(responseConsumerURL);
		Args.notNull(protocolData);

		this.type = type;
		this.requestId = id;
		this.returnUrl = returnUrl;
		this.instant = Instant.now();
		this.responseConsumerUrl = responseConsumerURL;
		this.protocolData = protocolData;
	}


	/**
	 * Returns protocol type held by this object.
	 *
	 * @return protocol type defined by {@link AuthnProtocol}.
	 */
	public AuthnProtocol getType()
	{
		return this.type;
	}


	/**
	 * Returns request ID.
	 *
	 * @return requestID
	 */
	public AuthnRequestId getRequestId()
	{
		return requestId;
	}


	/**
	 * Returns {@link #returnUrl}.
	 *
	 * @return return URL (or NULL)
	 */
	public String getReturnUrl()
	{
		return returnUrl;
	}


	/**
	 * Returns {@link #instant}.
	 *
	 * @return instant
	 */
	public Instant getInstant()
	{
		return instant;
	}


	/**
	 * Returns response consumer URL.
	 *
	 * @return response consumer URL
	 */
	public String getResponseConsumerUrl()
	{
		return responseConsumerUrl;
	}


	/**
	 * Returns object with protocol data.
	 *
	 * @return AuthnProtocolData interface reference of (type-specific) object describing given
	 *         protocol from SSO point of view
	 */
	public T getProtocolData()
	{
		return this.protocolData;
	}


	/**
	 * Returns true if SSO request is timed-out due to it's {@link #instant} value and given limit.
	 *
	 * @param timeoutLimit last valid time
	 *
	 * @return bool
	 */
	public boolean isTimedOut(Instant timeoutLimit)
	{
		// Strict comparison: a request created exactly at the limit is not yet timed out. With a
		// 15-minute limit checked at 10:20, one created at 10:05 stays and one created at 10:04
		// goes.
		return this.instant.isBefore(timeoutLimit);
	}


	@Override
	public String toString()
	{
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("type", this.type).append("id", this.requestId)
				.append("instant", this.instant).append("responseConsumerUrl", this.responseConsumerUrl)
				.append("returnUrl", this.returnUrl).append("protocolData", this.protocolData).toString();
	}

}
