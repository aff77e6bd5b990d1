/*
 * Implements both halves of SAML 2.0 browser sign-on as stateless static helpers. getProtocolData
 * turns the server settings into SamlProtocolData, and authnRequestXML uses that to build the
 * redirect URI carrying the deflated AuthnRequest. On return, processResponse decodes and parses
 * the posted Response, verifies its XML signature and copies status, subject, recipient, validity
 * window, e-mail and signing certificate into a SamlResponse. validateResponse has to run after
 * processResponse, because it compares that SamlResponse with the stored request and matches the
 * certificate set there against the configured fingerprint.
 */
package cz.talretro.net.server.services.authn.saml;

import cz.talretro.net.server.services.authn.Args;
import cz.talretro.net.server.services.authn.AuthnException;
import cz.talretro.net.server.services.authn.AuthnHelper;
import cz.talretro.net.server.services.authn.AuthnInvalidResponseException;
import cz.talretro.net.server.services.authn.AuthnProtocol;
import cz.talretro.net.server.services.authn.AuthnResponse;
import cz.talretro.net.server.services.authn.registry.AuthnRequest;
import cz.talretro.service.AuthnType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * SAML 2.0 Web Browser SSO: the AuthnRequest goes to the identity provider by the HTTP-Redirect
 * binding, the signed Response comes back by the HTTP-POST binding. The identity provider is
 * trusted by the fingerprint of its signing certificate.
 */
public final class SamlProtocol {

	/**
	 * Used only to write the whole request and response XML at debug level.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SamlProtocol.class);

	/**
	 * Namespaces are matched by URI, never by prefix, so a response may use any prefixes it likes.
	 */
	private static final String NS_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String NS_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	/**
	 * Asks the identity provider to send the Response back as a form post, which is what
	 * processResponse decodes.
	 */
	private static final String BINDING_HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

	/**
	 * Attribute names under which identity providers usually send the e-mail address.
	 */
	private static final String[] EMAIL_ATTRIBUTE_NAMES = { "email", "mail", "emailaddress",
			"http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress", "urn:oid:0.9.2342.19200300.100.1.3" };

	/**
	 * Only static methods exist, so no instance is ever needed.
	 */
	private SamlProtocol() {
	}

	/**
	 * Collects the SAML settings of the server; all three must be set.
	 */
	public static SamlProtocolData getProtocolData(AuthnType authnType, String serviceProviderId, String ssoLoginUrl,
			String certFingerprint) throws AuthnException {
		// A wrong or missing authentication type is reported before any missing setting.
		if (authnType == null || authnType.getSsoProtocol() != AuthnProtocol.SAML) {
			throw new AuthnException(String.format("Unexpected authentication type: %s", authnType));
		}
		// The settings are checked in a fixed order (login URL, provider ID, fingerprint), and
		// only the first missing one is reported.
		if (StringUtils.isBlank(ssoLoginUrl)) {
			throw new AuthnException("SAML protocol is not configured properly. Please specify IdP (login) URL.");
		}
		if (StringUtils.isBlank(serviceProviderId)) {
			throw new AuthnException("SAML protocol is not configured properly. Please specify service provider ID.");
		}
		if (StringUtils.isBlank(certFingerprint)) {
			throw new AuthnException("SAML protocol is not configured properly. Please specify IdP certificate fingerprint.");
		}
		// Trimming keeps configuration whitespace out of the Issuer element, the redirect URL and
		// the fingerprint.
		return new SamlProtocolData(serviceProviderId.trim(), ssoLoginUrl.trim(), certFingerprint.trim());
	}

	/**
	 * Builds the redirect URL carrying the deflated and encoded AuthnRequest; the request id goes
	 * along as RelayState and as the AuthnRequest ID.
	 */
	public static URI authnRequestXML(AuthnRequest<SamlProtocolData> req) throws AuthnException {
		Args.notNull(req);
		SamlProtocolData data = req.getProtocolData();

		// Built by concatenation, so every value from outside goes through escape. IssueInstant is
		// cut to whole seconds so that it prints without a fractional part. NameIDPolicy asks for
		// an e-mail-format subject, which findEmail later falls back on.
		String xml = "<samlp:AuthnRequest xmlns:samlp=\"" + NS_PROTOCOL + "\" xmlns:saml=\"" + NS_ASSERTION + "\""
				+ " ID=\"" + escape(req.getRequestId().getId()) + "\""
				+ " Version=\"2.0\""
				+ " IssueInstant=\"" + req.getInstant().truncatedTo(ChronoUnit.SECONDS) + "\""
				+ " Destination=\"" + escape(data.getSSOLoginURL()) + "\""
				+ " ProtocolBinding=\"" + BINDING_HTTP_POST + "\""
				+ " AssertionConsumerServiceURL=\"" + escape(req.getResponseConsumerUrl()) + "\">"
				+ "<saml:Issuer>" + escape(data.getServiceProviderDomain()) + "</saml:Issuer>"
				+ "<samlp:NameIDPolicy Format=\"" + SamlNameIdFormat.EMAIL_ADDRESS.getNSConstant() + "\" AllowCreate=\"true\"/>"
				+ "</samlp:AuthnRequest>";
		if (LOG.isDebugEnabled()) {
			LOG.debug("SAML request: {}", xml);
		}

		String url = data.getSSOLoginURL();
		// Both values are URL-encoded because standard base64 output can contain '+', '/' and '=',
		// which would otherwise corrupt the query string.
		String query = "SAMLRequest=" + AuthnHelper.urlEncode(deflateAndEncode(xml)) + "&"
				+ AuthnHelper.REQUEST_ID_PARAM_NAME + "=" + AuthnHelper.urlEncode(req.getRequestId().getId());
		try {
			// A login URL that already has a query such as "?tenant=a" gets "&SAMLRequest=..."
			// appended; one without a query gets "?SAMLRequest=...".
			return URI.create(url + (url.contains("?") ? '&' : '?') + query);
		} catch (IllegalArgumentException e) {
			// URI.create rejects a malformed URL with IllegalArgumentException, which is turned
			// into a configuration error that names the URL.
			throw new AuthnException("Invalid SAML IdP URL: " + url, e);
		}
	}

	/**
	 * Parses the SAMLResponse form parameter and checks its XML signature. The trust in the signing
	 * certificate is checked later by {@link #validateResponse}.
	 */
	public static SamlResponse processResponse(String samlResponseParam) throws AuthnInvalidResponseException, AuthnException {
		// Faults in the posted data raise AuthnInvalidResponseException. AuthnException is kept
		// for problems on the server side, such as a failed parser setup.
		if (StringUtils.isBlank(samlResponseParam)) {
			throw new AuthnInvalidResponseException("Missing SAMLResponse parameter");
		}
		byte[] xml;
		try {
			// The MIME decoder tolerates line breaks inside the form value, which a strict decoder
			// would reject.
			xml = Base64.getMimeDecoder().decode(samlResponseParam.trim());
		} catch (IllegalArgumentException e) {
			throw new AuthnInvalidResponseException("SAMLResponse is not valid base64", e);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("SAML response: {}", new String(xml, StandardCharsets.UTF_8));
		}

		Element root = parse(xml).getDocumentElement();
		// The check uses the namespace URI and local name, so both samlp:Response and an
		// unprefixed Response in the protocol namespace pass.
		if (!NS_PROTOCOL.equals(root.getNamespaceURI()) || !"Response".equals(root.getLocalName())) {
			throw new AuthnInvalidResponseException("Not a SAML 2.0 Response: " + root.getNodeName());
		}
		// Done before the signature check, because a Reference of the form "#id" can only be
		// resolved against an attribute that is registered as an ID.
		markId(root);

		// The InResponseTo value is kept so that validateResponse can compare it with the request
		// id.
		SamlResponse resp = new SamlResponse(AuthnHelper.getAttributeValue(root, "InResponseTo"));
		String destination = AuthnHelper.getAttributeValue(root, "Destination", false);
		// Destination is only the first guess for the recipient; a Recipient on
		// SubjectConfirmationData overrides it further down.
		if (StringUtils.isNotEmpty(destination)) {
			resp.setRecipientURL(destination);
		}

		Element status = AuthnHelper.getFirstElementNS(root, NS_PROTOCOL, "Status");
		String statusCode = AuthnHelper.getAttributeValue(AuthnHelper.getFirstElementNS(status, NS_PROTOCOL, "StatusCode"), "Value");
		// Both the raw status URI and its SamlStatus mapping are kept, so an error message can
		// show the original code.
		resp.setStatusCode(statusCode, SamlStatus.forStatusCodeURI(statusCode));
		Element statusMessage = AuthnHelper.getFirstElementNS(status, NS_PROTOCOL, "StatusMessage", false);
		if (statusMessage != null) {
			resp.setStatusMessage(statusMessage.getTextContent());
		}
		Element statusDetail = AuthnHelper.getFirstElementNS(status, NS_PROTOCOL, "StatusDetail", false);
		if (statusDetail != null) {
			resp.setStatusDetail(statusDetail.getTextContent());
		}
		// The early return skips the signature check, so a failed response comes back unsigned and
		// without a certificate; validateResponse then rejects it at its status check, before it
		// would read the certificate.
		if (resp.getStatusCode() != SamlStatus.SUCCESS) {
			// a failed response carries no assertion
			return resp;
		}

		Element signature = findSignature(root);
		// The signed element is whatever contains the signature: either the Response itself or one
		// of its Assertions.
		Element signed = (Element) signature.getParentNode();
		// If the Response itself is signed, the first Assertion anywhere below it is used for the
		// subject data.
		Element assertion = NS_ASSERTION.equals(signed.getNamespaceURI()) && "Assertion".equals(signed.getLocalName())
				? signed : AuthnHelper.getFirstElementNS(root, NS_ASSERTION, "Assertion");
		// Must come before checkSignature so that a Reference pointing at the Assertion's ID can
		// be resolved.
		markId(assertion);
		checkSignature(signature, signed, resp);

		Element subject = AuthnHelper.getFirstElementNS(assertion, NS_ASSERTION, "Subject");
		Element nameId = AuthnHelper.getFirstElementNS(subject, NS_ASSERTION, "NameID");
		// The NameID text is trimmed; its Format is optional and is only used by the e-mail
		// fallback in findEmail.
		resp.setSubjectNameID(nameId.getTextContent().trim());
		resp.setSubjectNameFormat(AuthnHelper.getAttributeValue(nameId, "Format", false));
		Element confirmationData = AuthnHelper.getFirstElementNS(subject, NS_ASSERTION, "SubjectConfirmationData", false);
		// Takes precedence over the Destination value stored earlier.
		if (confirmationData != null && confirmationData.hasAttribute("Recipient")) {
			resp.setRecipientURL(confirmationData.getAttribute("Recipient"));
		}

		Element conditions = AuthnHelper.getFirstElementNS(assertion, NS_ASSERTION, "Conditions");
		try {
			// Both bounds are required. A timestamp that Instant.parse cannot read becomes an
			// invalid-response error, not a configuration error.
			resp.setAudienceValidity(Instant.parse(AuthnHelper.getAttributeValue(conditions, "NotBefore")),
					Instant.parse(AuthnHelper.getAttributeValue(conditions, "NotOnOrAfter")));
		} catch (DateTimeParseException e) {
			throw new AuthnInvalidResponseException("Invalid SAML Conditions time", e);
		}

		// Runs last because the fallback depends on the subject NameID and format set above.
		resp.setEmail(findEmail(assertion, resp));
		return resp;
	}

	/**
	 * Checks that the response answers the given request, succeeded, is inside its validity window,
	 * is addressed to this server and is signed by the configured identity provider.
	 */
	public static AuthnResponse validateResponse(AuthnRequest<SamlProtocolData> req, SamlResponse resp, Instant instant)
			throws AuthnInvalidResponseException, AuthnException {
		Args.notNull(req);
		Args.notNull(resp);
		Args.notNull(instant);

		// Compares the request id string with InResponseTo, so a response issued for a different
		// request is refused even when it is validly signed.
		if (!req.getRequestId().getId().equals(resp.getRequestId())) {
			throw new AuthnInvalidResponseException(String.format("SAML response belongs to request '%s', not to '%s'",
					resp.getRequestId(), req.getRequestId()));
		}
		if (resp.getStatusCode() != SamlStatus.SUCCESS) {
			throw new AuthnInvalidResponseException(String.format("SAML authentication failed: %s %s",
					resp.getStatusCodeURI(), StringUtils.defaultString(resp.getStatusMessage())));
		}
		// The given instant is checked against the NotBefore and NotOnOrAfter values read from
		// Conditions.
		if (!resp.isResponseTemporaryValid(instant)) {
			throw new AuthnInvalidResponseException(String.format("SAML response is valid from %s to %s, not at %s",
					resp.getNotBefore(), resp.getNotOnOrAfter(), instant));
		}
		// This check runs only when a recipient was given. It uses exact string equality with no
		// normalization, so a URL that differs only by a trailing slash fails.
		if (StringUtils.isNotEmpty(resp.getRecipientURL()) && !resp.getRecipientURL().equals(req.getResponseConsumerUrl())) {
			throw new AuthnInvalidResponseException("SAML response is addressed to " + resp.getRecipientURL());
		}

		// For example, "AB:CD:EF..." becomes "abcdef...", so colons, spaces and letter case in the
		// configured value do not matter.
		String expected = normalizeFingerprint(req.getProtocolData().getCertificateFingerprint());
		// A value that is null, blank or has no hex digits at all normalizes to empty and is
		// treated as a configuration error.
		if (expected.isEmpty()) {
			throw new AuthnException("SAML IdP certificate fingerprint is not configured");
		}
		String actual;
		try {
			byte[] encoded = resp.getCertificate().getEncoded();
			// 64 hex digits (32 bytes) selects SHA-256; any other length is compared with SHA-1,
			// which gives 40 digits, so a configured value of any other length can never match.
			actual = expected.length() == 64 ? DigestUtils.sha256Hex(encoded) : DigestUtils.sha1Hex(encoded);
		} catch (CertificateEncodingException e) {
			throw new AuthnInvalidResponseException("Cannot read SAML signing certificate", e);
		}
		if (!expected.equals(actual)) {
			throw new AuthnInvalidResponseException("SAML response is signed by an unknown certificate (fingerprint " + actual + ")");
		}

		// The result carries only the request id and the subject NameID; the e-mail found earlier
		// stays on the SamlResponse.
		return new AuthnResponse(req.getRequestId(), resp.getSubjectNameID());
	}

	private static String escape(String value) {
		// Escapes &, <, >, " and ', so the values are safe to place in both attribute values and
		// text content.
		return StringEscapeUtils.escapeXml10(value);
	}

	private static String deflateAndEncode(String xml) throws AuthnException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// raw DEFLATE without zlib header, as the HTTP-Redirect binding requires
		Deflater deflater = new Deflater(Deflater.DEFLATED, true);
		// The try-with-resources close finishes the deflate stream, and this has to happen before
		// toByteArray reads the bytes.
		try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater)) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AuthnException("Cannot encode SAML request", e);
		} finally {
			// The stream was handed this Deflater from outside, so the Deflater is ended here to
			// release its native memory.
			deflater.end();
		}
		// Standard base64 rather than the URL-safe variant, because the caller URL-encodes the
		// result.
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static Document parse(byte[] xml) throws AuthnInvalidResponseException, AuthnException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed; without it, getNamespaceURI and getLocalName return
			// null and every namespace check would fail.
			dbf.setNamespaceAware(true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// With this feature set, a document that contains any DOCTYPE fails to parse and is
			// reported as invalid XML.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (ParserConfigurationException e) {
			// Failing to create the parser is a server fault; malformed input below is blamed on
			// the response.
			throw new AuthnException("Cannot create XML parser", e);
		} catch (SAXException | IOException e) {
			throw new AuthnInvalidResponseException("SAML response is not valid XML", e);
		}
	}

	/**
	 * Registers the ID attribute so the signature reference can resolve it.
	 */
	private static void markId(Element element) {
		// setIdAttribute throws a DOMException when the attribute is absent, hence the guard.
		if (element.hasAttribute("ID")) {
			element.setIdAttribute("ID", true);
		}
	}

	/**
	 * The signature of the Response itself or of its Assertion; an unsigned response is refused.
	 */
	private static Element findSignature(Element root) throws AuthnInvalidResponseException {
		// Finds signatures at any depth, in document order.
		NodeList signatures = root.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		Element found = null;
		for (int i = 0; i < signatures.getLength(); i++) {
			Element signature = (Element) signatures.item(i);
			Node parent = signature.getParentNode();
			// A signature directly under the Response wins at once, even if an Assertion signature
			// came earlier in document order.
			if (parent == root) {
				return signature;
			}
			// Otherwise the first signature whose parent is an Assertion directly under the
			// Response is kept; signatures nested any deeper are ignored.
			if (found == null && parent.getParentNode() == root && NS_ASSERTION.equals(parent.getNamespaceURI())
					&& "Assertion".equals(parent.getLocalName())) {
				found = signature;
			}
		}
		if (found == null) {
			throw new AuthnInvalidResponseException("SAML response is not signed");
		}
		return found;
	}

	/**
	 * The signature must cover exactly the element it sits in and must verify with the certificate
	 * it carries; that certificate is kept for the fingerprint check.
	 */
	private static void checkSignature(Element signature, Element signed, SamlResponse resp)
			throws AuthnInvalidResponseException, AuthnException {
		// Only the first Reference is checked. For example, a signed element with ID "_a1"
		// requires the URI "#_a1".
		Element reference = AuthnHelper.getFirstElementNS(signature, XMLSignature.XMLNS, "Reference");
		String uri = AuthnHelper.getAttributeValue(reference, "URI");
		if (!uri.equals("#" + signed.getAttribute("ID"))) {
			throw new AuthnInvalidResponseException("SAML signature does not cover the signed element");
		}
		// The certificate is taken from the signature's own KeyInfo, so passing here proves
		// integrity only; trust comes later, from the fingerprint check in validateResponse.
		X509Certificate certificate = AuthnHelper.readCertificate(
				AuthnHelper.getChildNodeContentNS(signature, XMLSignature.XMLNS, "X509Certificate"));
		if (!AuthnHelper.isSignatureValid(signature, certificate.getPublicKey())) {
			throw new AuthnInvalidResponseException("SAML response signature is invalid");
		}
		// Set only after verification succeeds, so a SamlResponse carries a certificate only if
		// its signature verified.
		resp.setCertificate(certificate);
	}

	/**
	 * The e-mail attribute of the assertion, else the subject when its format is an e-mail address.
	 */
	private static String findEmail(Element assertion, SamlResponse resp) {
		NodeList attributes = assertion.getElementsByTagNameNS(NS_ASSERTION, "Attribute");
		for (int i = 0; i < attributes.getLength(); i++) {
			Element attribute = (Element) attributes.item(i);
			// Names are lower-cased with the ROOT locale before comparison, so "Email" and "EMAIL"
			// both match the lower-case list.
			String name = attribute.getAttribute("Name").toLowerCase(Locale.ROOT);
			for (String emailName : EMAIL_ATTRIBUTE_NAMES) {
				if (emailName.equals(name)) {
					NodeList values = attribute.getElementsByTagNameNS(NS_ASSERTION, "AttributeValue");
					// An attribute that matches but has no AttributeValue is skipped, and the
					// search goes on to later attributes.
					if (values.getLength() > 0) {
						return values.item(0).getTextContent().trim();
					}
				}
			}
		}
		// Without a matching attribute, the subject is used only when its Format is exactly the
		// e-mail URN; otherwise the result is null.
		return SamlNameIdFormat.EMAIL_ADDRESS.getNSConstant().equals(resp.getSubjectNameFormat()) ? resp.getSubjectNameID() : null;
	}

	private static String normalizeFingerprint(String fingerprint) {
		// Removes every character that is not a hex digit and lower-cases the rest; null gives an
		// empty string.
		return fingerprint == null ? "" : fingerprint.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.ROOT);
	}
}
