/*
 * Configures the Jersey application. It declares the media types the server reads and writes, and
 * maps path extensions to them. Its constructor registers entity readers and writers, exception
 * mappers, injectable providers, the root resource, three features, and the request and response
 * filter chains. MEDIA_TYPE_BY_EXTENSION is filled once in a static block and handed to
 * MyUriConnegFilter, which turns a path suffix into an Accept type before the license and CSRF
 * filter runs. The public constants and variants are shared with code that builds responses.
 * Jersey reads all of this when the container starts, so a new provider, mapper or filter must be
 * added to one of these lists.
 */
package cz.talretro.net.server.http;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import cz.talretro.net.server.HeadersForHtmlFilter;
import cz.talretro.net.server.LangFilter;
import cz.talretro.net.server.LicenseCheckingAndCsrfProtectingFilter;
import cz.talretro.net.server.VaryHeaderFilter;
import cz.talretro.net.server.http.error.AbstractLocalizedExceptionMapper;
import cz.talretro.net.server.http.error.ActionNotSupportedExceptionMapper;
import cz.talretro.net.server.http.error.CompanyNotFoundExceptionMapper;
import cz.talretro.net.server.http.error.ConcurrentAccessExceptionMapper;
import cz.talretro.net.server.http.error.InstanceNotFoundExceptionMapper;
import cz.talretro.net.server.http.error.InsufficientStorageExceptionMapper;
import cz.talretro.net.server.http.error.InternalErrorMapper;
import cz.talretro.net.server.http.error.LicenseExpiredExceptionMapper;
import cz.talretro.net.server.http.error.NamedUsersLimitExceededExceptionMapper;
import cz.talretro.net.server.http.error.NotAuthorizedExceptionMapper;
import cz.talretro.net.server.http.error.NotFoundExceptionMapper;
import cz.talretro.net.server.http.error.OldAppServerExceptionMapper;
import cz.talretro.net.server.http.error.PaymentRequiredExceptionMapper;
import cz.talretro.net.server.http.error.PgRestoreRTExceptionMapper;
import cz.talretro.net.server.http.error.QueryExceptionMapper;
import cz.talretro.net.server.http.error.UnauthorizedExceptionMapper;
import cz.talretro.net.server.http.error.UnsupportedOperationExceptionMapper;
import cz.talretro.net.server.http.error.UnsupportedOutputFormatExceptionMapper;
import cz.talretro.net.server.http.error.UserNotFoundExceptionMapper;
import cz.talretro.net.server.http.error.WSAccessDeniedExceptionMapper;
import cz.talretro.net.server.http.error.WSApplicationExceptionMapper;
import cz.talretro.net.server.http.error.WSUserEmailDuplicatedExceptionMapper;
import cz.talretro.net.server.http.error.WebApplicationExceptionMapper;
import cz.talretro.net.server.services.JsonCreds;
import cz.talretro.net.server.services.RootResource;
import cz.talretro.net.server.services.readers.UserInfoJsonReaderProvider;
import cz.talretro.net.server.services.readers.UserInfoXmlReaderProvider;
import cz.talretro.net.server.services.writers.ByteArrayWriter;
import cz.talretro.net.server.services.writers.FileResultWriter;
import cz.talretro.net.server.services.writers.FreemarkerTemplateProvider;
import cz.talretro.net.server.services.writers.InputStreamToXMLWriter;
import cz.talretro.net.server.services.writers.JSONWriterProvider;
import cz.talretro.net.server.services.writers.ObjectOutputStreamWriterProvider;
import cz.talretro.net.server.services.writers.PermanentlyMovedWorkaroundWriter;
import cz.talretro.net.server.services.writers.StatusResponseWriter;
import cz.talretro.net.server.services.writers.StringToXMLWriter;
import cz.talretro.net.server.services.writers.XMLRootWriterProvider;
import cz.talretro.net.server.services.writers.XMLStringToCSVWriter;
import cz.talretro.net.server.services.writers.XMLStringToDBFWriter;
import cz.talretro.net.server.services.writers.XMLStringToXLSWriter;
import cz.talretro.net.server.services.writers.XMLStringToXLSXWriter;
import cz.talretro.net.server.services.writers.XMLtoJSONDocumentWriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Variant;
import javax.xml.bind.JAXBException;

import net.java.dev.webdav.jaxrs.xml.WebDavContextResolver;

/**
 * Extends DefaultResourceConfig, which does no package scanning, so the application is made of
 * what the constructor puts into the classes, singletons, features and properties collections.
 */
public class JerseyConfig extends DefaultResourceConfig {

	// vendor
	public static final String TYPE_EXCEL = "application/ms-excel";
	public static final MediaType TYPE_EXCEL_TYPE = MediaType.valueOf(TYPE_EXCEL);

	public static final String TYPE_EXCELX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final MediaType TYPE_EXCELX_TYPE = MediaType.valueOf(TYPE_EXCELX);

	public static final String TYPE_CSV = "text/csv";
	public static final MediaType TYPE_CSV_TYPE = MediaType.valueOf(TYPE_CSV);

	public static final String TYPE_ISDOC = "application/x-isdoc";
	public static final MediaType TYPE_ISDOC_TYPE = MediaType.valueOf(TYPE_ISDOC);

	public static final String TYPE_ISDOCX = "application/x-isdocx";
	public static final MediaType TYPE_ISDOCX_TYPE = MediaType.valueOf(TYPE_ISDOCX);

	public static final String TYPE_PEPPOL = "application/x-peppol";
	public static final MediaType TYPE_PEPPOL_TYPE = MediaType.valueOf(TYPE_PEPPOL);

	public static final String TYPE_PDF = "application/pdf";
	public static final MediaType TYPE_PDF_TYPE = MediaType.valueOf(TYPE_PDF);

	public static final String TYPE_PNG = "image/png";
	public static final MediaType TYPE_PNG_TYPE = MediaType.valueOf(TYPE_PNG);

	public static final String TYPE_JPEG = "image/jpeg";
	public static final MediaType TYPE_JPEG_TYPE = MediaType.valueOf(TYPE_JPEG);

	public static final String TYPE_GIF = "image/gif";
	public static final MediaType TYPE_GIF_TYPE = MediaType.valueOf(TYPE_GIF);

	public static final String TYPE_BMP = "image/bmp";
	public static final MediaType TYPE_BMP_TYPE = MediaType.valueOf(TYPE_BMP);

	public static final String TYPE_ICAL = "text/calendar";
	public static final MediaType TYPE_ICAL_TYPE = MediaType.valueOf(TYPE_ICAL);

	public static final String TYPE_VCARD = "text/vcard";
	public static final MediaType TYPE_VCARD_TYPE = MediaType.valueOf(TYPE_VCARD);

	public static final String TYPE_JS = "text/javascript";
	public static final MediaType TYPE_JS_TYPE = MediaType.valueOf(TYPE_JS);

	public static final String TYPE_RSS = "application/rss+xml";
	public static final MediaType TYPE_RSS_TYPE = MediaType.valueOf(TYPE_RSS);

	public static final String TYPE_JOBJ = "application/x-java-serialize";
	public static final MediaType TYPE_JOBJ_TYPE = MediaType.valueOf(TYPE_JOBJ);

	// other
	public static final String TYPE_XSD = "text/xsd";
	public static final MediaType TYPE_XSD_TYPE = MediaType.valueOf(TYPE_XSD);

	public static final String TYPE_DBF = "application/dbf";
	public static final MediaType TYPE_DBF_TYPE = MediaType.valueOf(TYPE_DBF);

	public static final String TYPE_EDI = "application/x-edi-inhouse";
	public static final MediaType TYPE_EDI_TYPE = MediaType.valueOf(TYPE_EDI);

	public static final String TYPE_OSEARCH = "application/opensearchdescription+xml";
	public static final MediaType TYPE_OSEARCH_TYPE = MediaType.valueOf(TYPE_OSEARCH);

	// Flexibee internal
	public static final String TYPE_FLEXIBEE_CONNECTION = "application/x-flexibee-connection";
	/**
	 * Internal connection type, reachable through its own path extension in the map below and
	 * through FLEXIBEE_CONNECTION_VARIANT.
	 */
	public static final MediaType TYPE_FLEXIBEE_CONNECTION_TYPE = MediaType.valueOf(TYPE_FLEXIBEE_CONNECTION);

	/**
	 * Maps a path extension, written without the dot, to the media type that MyUriConnegFilter
	 * puts into Accept; for example, a request ending in .xlsx asks for TYPE_EXCELX_TYPE. Several
	 * keys may share one type. A suffix with no key here is not treated as a format, so neither
	 * the path nor Accept is changed for it.
	 */
	public static final Map<String, MediaType> MEDIA_TYPE_BY_EXTENSION = new HashMap<>();

	static {
		MEDIA_TYPE_BY_EXTENSION.put("json", MediaType.APPLICATION_JSON_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("xsd", TYPE_XSD_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("html", MediaType.TEXT_HTML_TYPE);
		// dev is an alias that asks for the same HTML output as html.
		MEDIA_TYPE_BY_EXTENSION.put("dev", MediaType.TEXT_HTML_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("osearch", TYPE_OSEARCH_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("js", TYPE_JS_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("xml", MediaType.APPLICATION_XML_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("csv", TYPE_CSV_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("isdoc", TYPE_ISDOC_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("isdocx", TYPE_ISDOCX_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("peppol", TYPE_PEPPOL_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("xls", TYPE_EXCEL_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("xlsx", TYPE_EXCELX_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("pdf", TYPE_PDF_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("png", TYPE_PNG_TYPE);
		// jpg and jpeg both resolve to image/jpeg.
		MEDIA_TYPE_BY_EXTENSION.put("jpg", TYPE_JPEG_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("jpeg", TYPE_JPEG_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("gif", TYPE_GIF_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("bmp", TYPE_BMP_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("ical", TYPE_ICAL_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("dbf", TYPE_DBF_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("edi", TYPE_EDI_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("vcf", TYPE_VCARD_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("rss", TYPE_RSS_TYPE);
		// atom uses the built-in JAX-RS constant rather than a type declared above.
		MEDIA_TYPE_BY_EXTENSION.put("atom", MediaType.APPLICATION_ATOM_XML_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("flexibee-connection", TYPE_FLEXIBEE_CONNECTION_TYPE);
		MEDIA_TYPE_BY_EXTENSION.put("jobj", TYPE_JOBJ_TYPE);
	}

	/**
	 * JavaScript with an explicit UTF-8 charset parameter, used by JAVASCRIPT_VARIANT;
	 * TYPE_JS_TYPE itself carries no charset.
	 */
	public static final MediaType JAVASCRIPT_UTF8 = MediaType.valueOf(TYPE_JS + "; charset=utf-8");

	/**
	 * Variant.mediaTypes(...).add().build() returns one variant per media type given. With a
	 * single type, get(0) takes that variant, with no language or encoding set. The three variants
	 * below are built the same way.
	 */
	public static final Variant HTML_TEXT_VARIANT = Variant
			.mediaTypes(MediaType.TEXT_HTML_TYPE)
			.add().build().get(0);

	public static final Variant JAVASCRIPT_VARIANT = Variant
			.mediaTypes(JAVASCRIPT_UTF8)
			.add().build().get(0);

	public static final Variant JSON_VARIANT = Variant
			.mediaTypes(MediaType.APPLICATION_JSON_TYPE)
			.add().build().get(0);

	public static final Variant FLEXIBEE_CONNECTION_VARIANT = Variant
			.mediaTypes(TYPE_FLEXIBEE_CONNECTION_TYPE)
			.add().build().get(0);

	/**
	 * getClasses() is a Set, so adding a class twice has no effect. Jersey creates the instances
	 * of these classes itself, while getSingletons() receives ready-made objects.
	 */
	public JerseyConfig() {
		// Entity providers that read request bodies and write responses. A new output format needs
		// its writer registered here. If the format should be chosen by path suffix, its extension
		// also needs an entry in MEDIA_TYPE_BY_EXTENSION.
		getClasses().add(PermanentlyMovedWorkaroundWriter.class);
		getClasses().add(StatusResponseWriter.class);
		getClasses().add(JSONWriterProvider.class);
		getClasses().add(FreemarkerTemplateProvider.class);
		getClasses().add(XMLtoJSONDocumentWriter.class);
		getClasses().add(InputStreamToXMLWriter.class);
		getClasses().add(XMLStringToCSVWriter.class);
		getClasses().add(XMLStringToDBFWriter.class);
		getClasses().add(XMLStringToXLSWriter.class);
		getClasses().add(XMLStringToXLSXWriter.class);
		getClasses().add(ByteArrayWriter.class);
		getClasses().add(StringToXMLWriter.class);
		getClasses().add(XMLRootWriterProvider.class);
		getClasses().add(UserInfoXmlReaderProvider.class);
		getClasses().add(UserInfoJsonReaderProvider.class);
		getClasses().add(JsonCreds.Reader.class);
		getClasses().add(FileResultWriter.class);
		getClasses().add(ObjectOutputStreamWriterProvider.class);
		// Exception mappers. JAX-RS picks, for a thrown exception, the mapper whose exception type
		// is nearest in the class hierarchy, so the order of these lines does not decide which
		// mapper answers.
		getClasses().add(AbstractLocalizedExceptionMapper.class);
		getClasses().add(NotFoundExceptionMapper.class);
		getClasses().add(InternalErrorMapper.class);
		getClasses().add(NotAuthorizedExceptionMapper.class);
		getClasses().add(PaymentRequiredExceptionMapper.class);
		getClasses().add(WebApplicationExceptionMapper.class);
		getClasses().add(WSApplicationExceptionMapper.class);
		getClasses().add(LicenseExpiredExceptionMapper.class);
		getClasses().add(UnauthorizedExceptionMapper.class);
		getClasses().add(CompanyNotFoundExceptionMapper.class);
		getClasses().add(ActionNotSupportedExceptionMapper.class);
		getClasses().add(UserNotFoundExceptionMapper.class);
		getClasses().add(UnsupportedOperationExceptionMapper.class);
		getClasses().add(UnsupportedOutputFormatExceptionMapper.class);
		getClasses().add(InstanceNotFoundExceptionMapper.class);
		getClasses().add(OldAppServerExceptionMapper.class);
		getClasses().add(PgRestoreRTExceptionMapper.class);
		getClasses().add(InsufficientStorageExceptionMapper.class);
		getClasses().add(QueryExceptionMapper.class);
		getClasses().add(ConcurrentAccessExceptionMapper.class);
		getClasses().add(WSAccessDeniedExceptionMapper.class);
		getClasses().add(WSUserEmailDuplicatedExceptionMapper.class);
		getClasses().add(NamedUsersLimitExceededExceptionMapper.class);
		// Injectable providers, each supplying a per-request value that resources can receive by
		// injection. LocaleResolver and MyUriBuilderProvider in this package build theirs from the
		// request headers and URI.
		getClasses().add(LocaleResolver.class);
		getClasses().add(HttpParamsProvider.class);
		getClasses().add(FormatsProvider.class);
		getClasses().add(MyUriBuilderProvider.class);

		// The WebDAV context resolver is created eagerly as a singleton. Its constructor declares
		// JAXBException, which is rethrown unchecked so a JAXB setup failure stops the
		// configuration from being built instead of leaving it without the resolver.
		try {
			getSingletons().add(new WebDavContextResolver());
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}

		// RootResource is the only resource class added in this constructor.
		getClasses().add(RootResource.class);

		// Canonicalizing the path collapses forms such as duplicate slashes and dot segments. With
		// FEATURE_REDIRECT on, a request whose URI is changed by this is answered with a redirect
		// to the canonical form rather than being served at the original one.
		getFeatures().put(ResourceConfig.FEATURE_CANONICALIZE_URI_PATH, true);
		getFeatures().put(ResourceConfig.FEATURE_REDIRECT, true);
		// Implicit viewables let resources be rendered through templates without a resource method
		// returning a Viewable itself.
		getFeatures().put(ResourceConfig.FEATURE_IMPLICIT_VIEWABLES, true);

		// Request filters run in list order. The path suffix is turned into an Accept type, and
		// stripped from the path, before LicenseCheckingAndCsrfProtectingFilter sees the request.
		// That filter and resource matching therefore see the rewritten request. Swapping the two
		// would show that filter the raw suffixed path.
		getProperties().put(ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS,
				Arrays.asList((ContainerRequestFilter) new MyUriConnegFilter(MEDIA_TYPE_BY_EXTENSION),
						(ContainerRequestFilter) new LicenseCheckingAndCsrfProtectingFilter()));

		// Response filters also run in list order. LocationHeaderFilter reads the forced-HTTPS
		// setting once, when it is constructed here, so changing that setting takes effect only
		// with a new configuration.
		getProperties().put(ResourceConfig.PROPERTY_CONTAINER_RESPONSE_FILTERS,
				Arrays.asList((ContainerResponseFilter) new VaryHeaderFilter(), (ContainerResponseFilter) new HeadersForHtmlFilter(),
						(ContainerResponseFilter) new LocationHeaderFilter(), (ContainerResponseFilter) new LangFilter()));
	}

}
