package cz.talretro.net.server.services.authn.saml;

import cz.talretro.net.server.services.authn.Args;

import java.security.cert.X509Certificate;
import java.time.Instant;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Container class for SAML2 authentication response.
 *
 */
public class SamlResponse
{

	/**
	 * Internal identification of request (RelayState).
	 */
	private String requestId;

	/**
	 * Status code enum.
	 */
	private SamlStatus statusCode;
	
	/**
	 * Status code URI (namespace).
	 */
	private String statusCodeURI;

	/**
	 * Earliest valid returning time.
	 */
	private Instant notBefore;

	/**
	 * Latest valid returning time.
	 */
	private Instant notOnOrAfter;

	/**
	 * ID / name of logged-in user.
	 */
	private String subjectNameID;

	/**
	 * User's email.
	 */
	private String email;

	/**
	 * Target / recipient URL - where the POST request is directed to.
	 */
	private String recipientURL;

	/**
	 * SAML 2.0 subject name format (unique identifier type)
	 */
	private String subjectNameFormat;

	/**
	 * Status message.
	 */
	private String statusMessage;

	/**
	 * Status detail.
	 */
	private String statusDetail;

	/**
	 * X509 certificate used in XML signature inside the full SAML response
	 */
	private X509Certificate certificate;

	/**
	 * Constructor.
	 *
	 * @param requestId internal response ID
	 */
	SamlResponse(String requestId)
	{
		// A response always carries a non-empty request ID; every other field starts null until
		// its setter runs.
		Args.notEmpty(requestId);

		this.requestId = requestId;
	}


	/**
	 * Returns internal response ID.
	 *
	 * @return internal response ID
	 */
	public String getRequestId()
	{
		return this.requestId;
	}


	/**
	 * Returns status code.
	 *
	 * @return status code
	 */
	public SamlStatus getStatusCode()
	{
		return this.statusCode;
	}


	/**
	 * Returns status code URI (namespace).
	 *
	 * @return status code
	 */
	public String getStatusCodeURI()
	{
		return this.statusCodeURI;
	}


	/**
	 * Sets status code (URI and {@link SamlStatus}) value.
	 *
	 * @param statusCodeURI status URN value
	 * @param statusCode status enum value
	 */
	void setStatusCode(String statusCodeURI, SamlStatus statusCode)
	{
		// URI and enum are set together so the two stay consistent; both are required.
		Args.notEmpty(statusCodeURI);
		Args.notNull(statusCode);
		
		this.statusCodeURI = statusCodeURI;
		this.statusCode = statusCode;
	}


	/**
	 * Returns status message.
	 *
	 * @return status message (or NULL)
	 */
	public String getStatusMessage()
	{
		return statusMessage;
	}


	/**
	 * Sets status message.
	 *
	 * @param message status message (or NULL)
	 */
	void setStatusMessage(String message)
	{
		this.statusMessage = message;
	}


	/**
	 * Returns status detail.
	 *
	 * @return status detail (or NULL)
	 */
	public String getStatusDetail()
	{
		return statusDetail;
	}


	/**
	 * Sets status detail.
	 *
	 * @param detail status detail (or NULL)
	 */
	void setStatusDetail(String detail)
	{
		this.statusDetail = detail;
	}


	/**
	 * Returns notBefore value.
	 *
	 * @return the notBefore
	 */
	public Instant getNotBefore()
	{
		return this.notBefore;
	}


	/**
	 * Returns notOnOrAfter value.
	 *
	 * @return notOnOrAfter
	 */
	public Instant getNotOnOrAfter()
	{
		return this.notOnOrAfter;
	}


	/**
	 * Sets up audience limits.
	 *
	 * @param notBefore NotBefore
	 * @param notOnOrAfter NotOnOrAfter
	 */
	void setAudienceValidity(Instant notBefore, Instant notOnOrAfter)
	{
		// Both bounds are required. Until this is called they are null, and
		// isResponseTemporaryValid then throws NullPointerException from Instant.isBefore.
		Args.notNull(notBefore);
		Args.notNull(notOnOrAfter);

		this.notBefore = notBefore;
		this.notOnOrAfter = notOnOrAfter;
	}


	/**
	 * Returns SubjectNameID.
	 *
	 * @return ID of logged-in subject
	 */
	public String getSubjectNameID()
	{
		return this.subjectNameID;
	}


	/**
	 * Sets SubjectNameID.
	 *
	 * @param id subject ID
	 */
	void setSubjectNameID(String id)
	{
		// Only null is rejected here. Format, email and recipient setters accept anything,
		// including null.
		Args.notNull(id);
		this.subjectNameID = id;
	}


	/**
	 * Returns subject name format.
	 *
	 * @return subject name format
	 */
	public String getSubjectNameFormat()
	{
		return subjectNameFormat;
	}


	/**
	 * Sets subject name format.
	 *
	 * @param format subject name format
	 */
	void setSubjectNameFormat(String format)
	{
		this.subjectNameFormat = format;
	}


	/**
	 * Returns user's email.
	 *
	 * @return user's email
	 */
	public String getEmail()
	{
		return this.email;
	}


	/**
	 * Sets user's email.
	 *
	 * @param email user's email
	 */
	void setEmail(String email)
	{
		this.email = email;
	}


	/**
	 * Returns recipient URL.
	 *
	 * @return recipient URL
	 */
	public String getRecipientURL()
	{
		return this.recipientURL;
	}


	/**
	 * Sets recipient URL.
	 *
	 * @param url recipient URL
	 */
	void setRecipientURL(String url)
	{
		this.recipientURL = url;
	}


	/**
	 * Returns {@link #certificate} value.
	 *
	 * @return {@link #certificate}
	 */
	public X509Certificate getCertificate()
	{
		return certificate;
	}


	/**
	 * Sets value of {@link #certificate}.
	 *
	 * @param certificate new value of {@link #certificate}
	 */
	void setCertificate(X509Certificate certificate)
	{
		// Unlike most setters, a null certificate is rejected; the getter still returns null until
		// this is called.
		Args.notNull(certificate);
		this.certificate = certificate;
	}


	/**
	 * Tells whether the SAML response is still valid (according to time window settings only).
	 *
	 * @param instant time to prove temporal validity against
	 *
	 * @return true if SAML response is still valid, false if not
	 */
	public boolean isResponseTemporaryValid(Instant instant)
	{
		// Half-open window [notBefore, notOnOrAfter). With 10:00 and 10:05, 10:00 is valid and
		// 10:05 is not.
		return !instant.isBefore(this.notBefore) && instant.isBefore(this.notOnOrAfter);
	}


	@Override
	public String toString()
	{
		// Reflection includes the email, subject ID and the whole certificate in the output.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
	}

}
