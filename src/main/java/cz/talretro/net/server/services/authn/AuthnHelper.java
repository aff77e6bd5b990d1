package cz.talretro.net.server.services.authn;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.net.server.http.JerseyConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.core.Response;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.TextStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helpers for external authentication: query building, DOM lookups, bounded HTTP fetches,
 * certificate parsing and XML signature checks.
 */
@SuppressWarnings("nls")
public final class AuthnHelper
{
	private static final String HTTP_CONTENT_TYPE_CHARSET = "charset=";

	private static final Logger LOG = LoggerFactory.getLogger(AuthnHelper.class);

	public static final String REQUEST_ID_PARAM_NAME = "RelayState";

	public static final String REQUEST_TEMPORARY_FILES_LOCATION = "/tmp";

	private static final String HTTP_EXPIRES = "Expires";
	private static final String HTTP_CONTENT_ENCODING = "Content-Encoding";
	private static final String HTTP_CONTENT_TYPE = "Content-Type";
	private static final String HTTP_CACHE_CONTROL = "Cache-Control";
	private static final String HTTP_CONTENT = "Content";

	private static final int BUFFER_SIZE = 1024;
	/**
	 * Response bodies are capped at 10 * 1024 = 10240 bytes, checked as described in httpRequest.
	 */
	private static final int HTTP_RESPONSE_CONTENT_SIZE_LIMIT = 10 * BUFFER_SIZE;

	public static final String URL_ENCODING_CHARACTER_SET = "UTF-8";
	private static final String HTTP_CONTENT_DEFAULT_ENCODING = "UTF-8";

	//~--- constructors ---------------------------------------------------------------------------

	@SuppressWarnings("boxing")
	private AuthnHelper() {}

	//~--- methods --------------------------------------------------------------------------------

	/**
	 * Builds query string (format name=value&...)
	 *
	 * @param list list of request specific parameters
	 *
	 * @return query formatted query string
	 * @throws AuthnException when unable to build valid query
	 */
	public static String buildQuery(List<String> list) throws AuthnException
	{
		// Each entry is expected as "name=value", and only the part after the first '=' is
		// URL-encoded. Without an '=' the index becomes 0 and the whole entry is encoded. Example:
		// ["a=x y", "b=1"] gives "a=x+y&b=1".
		if (list.isEmpty())
		{
			return "";
		}

		final StringBuilder sb = new StringBuilder(512);

		for (String s : list)
		{
			final int paramValueStartPos = s.indexOf('=') + 1;
			sb.append(s.substring(0, paramValueStartPos)).append(AuthnHelper.urlEncode(s.substring(paramValueStartPos))).append(
				'&');
		}

		// Drops the trailing '&'. The list is non-empty at this point, so the builder holds at
		// least one character.
		return sb.deleteCharAt(sb.length() - 1).toString();
	}

	/**
	 * Converts value into URL safe string
	 *
	 * @param s string to be encoded into safe URL format
	 * @return a new <code>String</code> encoded in application/x-www-form-urlencoded mime type
	 */
	public static String urlEncode(String s)
	{
		try
		{
			// UTF-8 is a charset every Java platform must support, so the catch branch is not
			// reached in practice.
			return URLEncoder.encode(s, URL_ENCODING_CHARACTER_SET);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decodes parameter value from URL string
	 *
	 * @return decoded parameter value
	 */
	public static String urlDecode(String s)
	{
		try
		{
			return URLDecoder.decode(s, URL_ENCODING_CHARACTER_SET);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns first element of the specified tag from parent element.
	 *
	 * @param parent parent
	 * @param tagName tag name
	 * @return first element
	 * @throws AuthnInvalidResponseException if no matching element found
	 */
	public static Element getFirstElement(Element parent, String tagName) throws AuthnInvalidResponseException
	{
		return getFirstElement0(parent, null, tagName, true);
	}

	/**
	 * Returns first element of the specified tag from parent element.
	 *
	 * @param parent parent
	 * @param tagName tag name
	 * @return first element or null if no matching element found
	 */
	public static Element getFirstElement(Element parent, String tagName, boolean required)
		throws AuthnInvalidResponseException
	{
		return getFirstElement0(parent, null, tagName, required);
	}

	public static Element getFirstElementNS(Element parent, String ns, String tagName)
		throws AuthnInvalidResponseException
	{
		Args.notEmpty(ns);
		return getFirstElement0(parent, ns, tagName, true);
	}

	public static Element getFirstElementNS(Element parent, String ns, String tagName, boolean required)
		throws AuthnInvalidResponseException
	{
		Args.notEmpty(ns);
		return getFirstElement0(parent, ns, tagName, required);
	}

	private static Element getFirstElement0(Element parent, String ns, String tagName, boolean required)
		throws AuthnInvalidResponseException
	{
		Args.notNull(parent);
		Args.notNull(tagName);

		// A null namespace selects the plain tag-name lookup. The public NS variants reject an
		// empty namespace before getting here.
		final NodeList nl = (ns != null) ? parent.getElementsByTagNameNS(ns, tagName) : parent.getElementsByTagName(
				tagName);

		if (required && (nl.getLength() == 0))
		{
			throw new AuthnInvalidResponseException(String.format("XML element \"%s\" not found in \"%s\"", tagName,
				parent.getNodeName()));
		}

		// When the element is not required and nothing matches, item(0) is null, and null is
		// returned.
		return fixIdAttribute((Element) nl.item(0));
	}

	/**
	 * Registers "ID" or "id" as the element's DOM ID attribute so that lookups by ID can resolve
	 * it, such as same-document references during XML signature validation. An element that
	 * already has "Id" is left untouched, and "ID" takes precedence over "id".
	 */
	private static Element fixIdAttribute(Element item)
	{
		if ((item != null) && !item.hasAttribute("Id"))
		{
			if (item.hasAttribute("ID"))
			{
				item.setIdAttribute("ID", true);
			}
			else if (item.hasAttribute("id"))
			{
				item.setIdAttribute("id", true);
			}

			return item;
		}

		return item;
	}

	/**
	 * Gets content string of the first element <code>tagName</code> from element <code>parent</code>.
	 *
	 * @param parent parent element
	 * @param tagName tag name
	 * @return content string of the tag element
	 */
	public static String getChildNodeContent(Element parent, String tagName) throws AuthnInvalidResponseException
	{
		return getFirstElement(parent, tagName).getTextContent();
	}

	public static String getChildNodeContentNS(Element parent, String ns, String tagName)
		throws AuthnInvalidResponseException
	{
		return getFirstElementNS(parent, ns, tagName).getTextContent();
	}

	/**
	 * Gets value of the required attribute.
	 *
	 * @param element element
	 * @param attrName attribute name
	 * @throws AuthnInvalidResponseException if the attribute is not found
	 * @return attribute value
	 */
	public static String getAttributeValue(Element element, String attrName) throws AuthnInvalidResponseException
	{
		return getAttributeValue(element, attrName, true);
	}

	/**
	 * Gets value of the attribute.
	 *
	 * @param element element
	 * @param attrName attribute name
	 * @param required If true, and the attribute is not found, AuthnInvalidResponseException is thrown.
	 *   Otherwise empty value may be returned.
	 * @throws AuthnInvalidResponseException
	 * @return attribute value
	 */
	public static String getAttributeValue(Element element, String attrName, boolean required)
		throws AuthnInvalidResponseException
	{
		Args.notNull(element);
		Args.notEmpty(attrName);

		if (required && !element.hasAttribute(attrName))
		{
			throw new AuthnInvalidResponseException(String.format(
					"XML element \"%s\" does not have required attribute \"%s\"", element.getTagName(), attrName));
		}

		// DOM returns an empty string for a missing attribute, so the non-required form yields ""
		// rather than null.
		return element.getAttribute(attrName);
	}

	/**
	 * Calls URL <code>url</code> and returns response as map of relevant HTTP headers mapped to header value (the
	 * content is returned as string).
	 * Returned map always contains a header whose key is equal to {@link #HTTP_CONTENT HTTP_CONTENT} (which stands for
	 * response content).<br>
	 * These headers are of interest:<br>
	 * {@link #HTTP_CACHE_CONTROL Cache-Control}: In method {@link #getMaxAge(java.util.Map) getMaxAge(java.util.Map)} is used
	 * to set the cache expiration
	 * {@link #HTTP_CONTENT_TYPE Content-Type}: contains info about the content (if the content is a string it may
	 * contain the character encoding used for bytes to character conversion)
	 * {@link #HTTP_CONTENT_ENCODING Content-Encoding}: consult {@link java.net.HttpURLConnection#getContentEncoding()
	 * HttpURLConnection#getContentEncoding()}
	 * {@link #HTTP_EXPIRES Expires}
	 *
	 * @param url String containing the URL
	 * @param method HTTP request method
	 * @param timeOutInMilliseconds time out for which the action should not be performed (no data should be available for this period).
	 * @return map containing http response headers
	 * @throws AuthnException if server was not successfully reached ({@link java.net.HttpURLConnection#getResponseCode()
	 * HttpURLConnection#getResponseCode()} != {@link java.net.HttpURLConnection#HTTP_OK HttpURLConnection#HTTP_OK})
	 */
	public static Map<String, String> httpRequest(String url, String method, String accept, String formPostData,
		int timeOutInMilliseconds) throws AuthnException
	{
		// The timeout applies separately to connecting and to each read.
		HttpURLConnection hc = null;
		InputStream input = null;
		OutputStream output = null;

		try
		{
			hc = (HttpURLConnection) new URL(url).openConnection();
			hc.setRequestMethod(method);
			// Only POST sends a body. For POST, formPostData must be non-null, and it is written
			// as UTF-8.
			hc.setDoOutput("POST".equals(method));
			hc.setUseCaches(false);
			hc.setConnectTimeout(timeOutInMilliseconds);
			hc.setReadTimeout(timeOutInMilliseconds);
			hc.addRequestProperty("Accept", accept);

			// Gzip is requested, but the body is unwrapped only when the server reports a gzip
			// content encoding.
			hc.addRequestProperty("Accept-Encoding", "gzip");

			if (hc.getDoOutput())
			{
				output = hc.getOutputStream();
				output.write(formPostData.getBytes(URL_ENCODING_CHARACTER_SET));
				output.flush();
			}

			hc.connect();

			final int code = hc.getResponseCode();

			// Any status other than 200, including other 2xx codes, is treated as a failure.
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new AuthnException("Bad response code: " + code);
			}

			input = hc.getInputStream();

			if ("gzip".equals(hc.getContentEncoding()))
			{
				input = new GZIPInputStream(input);
			}

			final ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
			final byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			int size = 0;

			while ((n = input.read(buffer)) != -1)
			{
				// The limit is checked before appending, so the body can grow one buffer past it.
				// At 10240 bytes the next 1024-byte read is still stored, giving 11264 in total,
				// and only a further read throws.
				if (size > HTTP_RESPONSE_CONTENT_SIZE_LIMIT)
				{
					throw new AuthnException("HTTP response content size limit exceeded");
				}

				byteArrayOutput.write(buffer, 0, n);
				size += n;
			}

			byteArrayOutput.close();

			final byte[] data = byteArrayOutput.toByteArray();
			final Map<String, String> map = new HashMap<>();

			// Absent headers are stored as null values, while the content entry is always present.
			map.put(HTTP_CACHE_CONTROL, hc.getHeaderField(HTTP_CACHE_CONTROL));
			map.put(HTTP_CONTENT_TYPE, hc.getHeaderField(HTTP_CONTENT_TYPE));
			map.put(HTTP_CONTENT_ENCODING, hc.getHeaderField(HTTP_CONTENT_ENCODING));
			map.put(HTTP_EXPIRES, hc.getHeaderField(HTTP_EXPIRES));
			map.put(HTTP_CONTENT, getStringContent(data, map.get(HTTP_CONTENT_TYPE)));

			return map;
		}
		catch (IOException e)
		{
			// I/O failures are reported together with the URL. The finally block releases the
			// streams and the connection on both success and failure.
			throw new AuthnException("Request failed: " + url, e);
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
					LOG.warn("Closing output stream failed", e);
				}
			}

			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					LOG.warn("Closing input stream failed", e);
				}
			}

			if (hc != null)
			{
				hc.disconnect();
			}
		}
	}

	/**
	 * Decodes with the Content-Type charset and falls back to UTF-8. An unknown charset name
	 * throws UnsupportedEncodingException, which httpRequest reports as a request failure.
	 */
	private static String getStringContent(byte[] data, String contentType) throws UnsupportedEncodingException
	{
		String charset = getCharset(contentType);

		if (charset == null)
		{
			charset = HTTP_CONTENT_DEFAULT_ENCODING;
		}

		return new String(data, charset);
	}

	/**
	 * Tries to deduce the intended amount of time for which the response should be cached according to the map
	 * <code>map</code> given by {@link #httpRequest(String, String, String, String, int) httpRequest}.<br>
	 * The map must contain the response header "Cache-Control" entry, otherwise 0 is returned.<br>
	 * Only the max-age directive is supported.
	 *
	 * @param map map given by {@link #httpRequest(String, String, String, String, int) httpRequest}
	 * @return intended amount of time for which the response should be cached in milliseconds or 0 if nothing could be deduced.
	 */
	@SuppressWarnings("boxing")
	public static long getMaxAge(Map<String, String> map)
	{
		final String cache = map.get(AuthnHelper.HTTP_CACHE_CONTROL);

		if (cache == null)
		{
			return 0;
		}

		// Example: "public, max-age=300, must-revalidate" gives 300 * 1000 = 300000 ms. Anything
		// unparsable after "max-age=", including a space before the comma, gives 0.
		int pos = cache.indexOf("max-age=");

		if (pos != -1)
		{
			String maxAge = cache.substring(pos + "max-age=".length());

			pos = maxAge.indexOf(',');

			if (pos != -1)
			{
				maxAge = maxAge.substring(0, pos);
			}

			try
			{
				// Multiplying by a long keeps large values from overflowing int.
				return Integer.parseInt(maxAge) * 1000L;
			}
			catch (Exception e)
			{
				return 0;
			}
		}

		return 0;
	}

	private static String getCharset(String contentType)
	{
		if (contentType == null)
		{
			return null;
		}

		// Example: "text/xml; charset=ISO-8859-1; q=1" yields "ISO-8859-1". A blank value becomes
		// null, so the caller falls back to the default.
		final int charsetKeyIndex = contentType.indexOf(AuthnHelper.HTTP_CONTENT_TYPE_CHARSET);

		if (charsetKeyIndex == -1)
		{
			return null;
		}

		final int charsetValueIndex = charsetKeyIndex + AuthnHelper.HTTP_CONTENT_TYPE_CHARSET.length();
		final int nextSeparatorIndex = contentType.indexOf(';', charsetValueIndex);

		if (nextSeparatorIndex == -1)
		{
			return StringUtils.trimToNull(contentType.substring(charsetValueIndex));
		}

		return StringUtils.trimToNull(contentType.substring(charsetValueIndex, nextSeparatorIndex));
	}

	/**
	 * Tries to extract a substring in from the string <code>s</code> which begins after the first
	 * occurrence of the string <code>startToken</code> and ends before the first occurrence of
	 * the string <code>endToken</code> that is after the first occurrence of the string <code>startToken</code>.
	 * If one of the tokens is not present in <code>s</code> or is <code>null</code> then nothing is
	 * returned.
	 *
	 * @param s string
	 * @param startToken start token
	 * @param endToken end token
	 * @return substring or null
	 */
	public static String mid(String s, String startToken, String endToken)
	{
		if ((startToken == null) || (endToken == null))
		{
			return null;
		}

		int start = s.indexOf(startToken);

		if (start == -1)
		{
			return null;
		}

		// The end token is searched only after the start token, so equal tokens work: mid("a|b|c",
		// "|", "|") gives "b". The result is trimmed.
		final int end = s.indexOf(endToken, start + startToken.length());

		if (end == -1)
		{
			return null;
		}

		start += startToken.length();

		return s.substring(start, end).trim();
	}

	/**
	 * Gets content string given by {@link #httpRequest(String, String, String, String, int) httpRequest}.
	 *
	 * @param map map given by {@link #httpRequest(String, String, String, String, int) httpRequest}.
	 * @return content string given by {@link #httpRequest(String, String, String, String, int) httpRequest}
	 */
	public static String getContent(Map<String, String> map)
	{
		return map.get(HTTP_CONTENT);
	}

	public static String appendUrlParameter(String url, String paramName, String paramValue)
	{
		Args.notEmpty(url);
		Args.notEmpty(paramValue);

		// The capacity is only a sizing hint, and paramValue is appended as given, without URL
		// encoding. Example: ("/p?x=1", "y", "2") gives "/p?x=1&y=2". With an empty name, only
		// "&2" is added.
		TextStringBuilder sb = new TextStringBuilder(url.length() + paramValue.length() + (paramName != null
			? paramName.length() : 0)).append(url).append(url.contains("?") ? '&' : '?');
		if ( StringUtils.isNotEmpty(paramName ) )
			sb.append(paramName).append('=');

		return sb.append(paramValue).toString();
	}

	public static X509Certificate readCertificate(String cert) throws AuthnInvalidResponseException
	{
		StringBuilder buf = new StringBuilder();
		String line;

		// Expects the bare Base64 body. Lines are trimmed and joined because the basic decoder
		// rejects line breaks. PEM "-----BEGIN" lines are not stripped and make decoding fail.
		try (BufferedReader certReader = new BufferedReader(new StringReader(cert))) {
			while ( (line = certReader.readLine()) != null)
				buf.append(line.trim());
		} catch (Exception e) {
			throw new AuthnInvalidResponseException("Problem while parsing certificate", e);
		}

		try (InputStream in = Base64.getDecoder().wrap(new ByteArrayInputStream(buf.toString().getBytes(StandardCharsets.UTF_8)))) {
			CertificateFactory certFact = CertificateFactory.getInstance("X.509");
			return (X509Certificate) certFact.generateCertificate(in);
		} catch (Exception e) {
			throw new AuthnInvalidResponseException("Problem while decoding certificate", e);
		}
	}

	public static boolean isSignatureValid(Element signatureElement, PublicKey publicKey) throws AuthnException {
		try {
			// Validation uses the given key, not any key embedded in the signature's KeyInfo. A
			// well-formed but non-matching signature returns false, and input that cannot be
			// processed throws.
			DOMValidateContext validateContext = new DOMValidateContext(publicKey, signatureElement);
			final XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validateContext);
			return signature.validate(validateContext);
		} catch (Exception e) {
			throw new AuthnException("XML signature validation failed", e);
		}
	}

	/**
	 * Both error pages are sent as HTTP 500 with the HTML variant. The model supplies "uid" or
	 * "message" to the view.
	 */
	public static Response createUnknownSsoUserResponse(String uid) {
		Map<String, Object> model = new HashMap<>();
		model.put("it", void.class);
		model.put("uid", uid);
		return Response.serverError().entity(new Viewable("/error/sso-unknown_user", model)).variant(JerseyConfig.HTML_TEXT_VARIANT).build();
	}

	public static Response createSsoFailedResponse(String message) {
		Map<String, Object> model = new HashMap<>();
		model.put("it", void.class);
		model.put("message", message);
		return Response.serverError().entity(new Viewable("/error/sso-error", model)).variant(JerseyConfig.HTML_TEXT_VARIANT).build();
	}
}
