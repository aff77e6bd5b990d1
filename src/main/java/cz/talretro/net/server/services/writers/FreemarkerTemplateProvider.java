/*
 * Renders FreeMarker templates as Jersey views, turning a view name and a model into HTML written
 * to the response stream. One static FreeMarker configuration, built once in the static
 * initializer, loads templates from a source directory when TALRETRO_FAST_RELOAD is set and from
 * the classpath otherwise, with a cloud override loader behind either one. Jersey calls resolve to
 * map a view name to an existing template path, trying the developer documentation or ExtJS
 * variant when the request path ends with that variant's URL suffix, and then calls writeTo with
 * that path. writeTo collects request, device, user, license and server data, along with many
 * helper method objects, into one variable map and processes the template with it. The context
 * fields are injected per request, while the configuration and the variant table are static and
 * shared by every request.
 */
package cz.talretro.net.server.services.writers;

import com.sun.jersey.spi.template.TemplateProcessor;

import cz.talretro.AppConstants;
import cz.talretro.api.DeveloperDirectory;
import cz.talretro.api.EvidenceTypeContract;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UserContext;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.server.CsrfToken;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.FlexiBeeHandlerFilter;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.Evidenceable;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.freemarker.AsDateMethod;
import cz.talretro.net.server.freemarker.CanEditAtLeastOneMethod;
import cz.talretro.net.server.freemarker.CanShowAtLeastOneMethod;
import cz.talretro.net.server.freemarker.CloudOverrideMethod;
import cz.talretro.net.server.freemarker.CompaniesMethod;
import cz.talretro.net.server.freemarker.CurrentLicenseMethod;
import cz.talretro.net.server.freemarker.DevDocMsgMethod;
import cz.talretro.net.server.freemarker.DurationMethod;
import cz.talretro.net.server.freemarker.FkFormUrlListMethod;
import cz.talretro.net.server.freemarker.FkFormUrlNewMethod;
import cz.talretro.net.server.freemarker.FormInfoMethod;
import cz.talretro.net.server.freemarker.FreemarkerNaviPathMethod;
import cz.talretro.net.server.freemarker.GoBackUrlMethod;
import cz.talretro.net.server.freemarker.HelpMethod;
import cz.talretro.net.server.freemarker.Hsv2RgbColorMethod;
import cz.talretro.net.server.freemarker.IsThemedAssetMethod;
import cz.talretro.net.server.freemarker.LangMenuMethod;
import cz.talretro.net.server.freemarker.LangMethod;
import cz.talretro.net.server.freemarker.LocalizeTextMethod;
import cz.talretro.net.server.freemarker.MarkerMethod;
import cz.talretro.net.server.freemarker.MenuMethod;
import cz.talretro.net.server.freemarker.ObjectsEqualMethod;
import cz.talretro.net.server.freemarker.OverrideMethod;
import cz.talretro.net.server.freemarker.PrintSizePrettyMethod;
import cz.talretro.net.server.freemarker.ProjectMethod;
import cz.talretro.net.server.freemarker.ResolveTemplateMethod;
import cz.talretro.net.server.freemarker.SettingsMethod;
import cz.talretro.net.server.freemarker.ThemeOrSkinMethod;
import cz.talretro.net.server.freemarker.UrlEncodeMethod;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.services.AbsolutePath;
import cz.talretro.net.server.services.AbstractCompaniesResource;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.StatInfo;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.FileTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.core.Environment;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class FreemarkerTemplateProvider implements TemplateProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(FreemarkerTemplateProvider.class);

    /**
     * Shared by all instances and request threads; it is fully configured in the static block
     * below before any resolve or writeTo call can use it.
     */
    private static Configuration fmConfig = new Configuration();

    /**
     * Set inside the if condition of the static block. It selects the loaders and the error
     * handler there, and writeTo passes it to templates and uses it to decide whether to write an
     * error notice.
     */
    private static boolean isDevel;

    public static final String TEMPLATE_DIR = "/templates";

    @Context
    UriInfo uriInfo;

    @Context
    HttpServletRequest request;

    @Context
    HttpServletResponse response;

    @Context
    HttpHeaders httpHeaders;

    @Context
    SecurityContext securityContext;

    public static final String DEVELOPER_DOC_SUFFIX = "-devdoc";

    /**
     * Order matters: resolve tries the variants in this order, and writeTo lets a later matching
     * variant overwrite the isDeveloperDoc flag set by an earlier one.
     */
    public static HtmlVariant[] variants;

    static {
        // The assignment inside the condition records dev mode for the rest of the class. The same
        // variable supplies the project root, so the loader reads templates straight from the
        // source tree and edits show up without a rebuild.
        if (isDevel = System.getenv("TALRETRO_FAST_RELOAD") != null) {
            try {
                // MultiTemplateLoader asks its loaders in array order, so a file in the source
                // directory wins over a template of the same name from
                // CloudOverrideTemplateLoader.
                TemplateLoader[] loaders = new TemplateLoader[] {
                    new FileTemplateLoader(new File(System.getenv("TALRETRO_FAST_RELOAD") + "/src/main/resources/templates/")),
                    new CloudOverrideTemplateLoader()
                };
                MultiTemplateLoader mtl = new MultiTemplateLoader(loaders);
                fmConfig.setTemplateLoader(mtl);
                fmConfig.setTemplateUpdateDelay(0); // No caching
                // The HTML debug handler prints error details into the page. writeTo therefore
                // adds its own error notice only outside dev mode.
                fmConfig.setTemplateExceptionHandler(TemplateExceptionHandler.HTML_DEBUG_HANDLER);
            } catch (IOException e) {
                // FileTemplateLoader throws when the directory cannot be used. The error is only
                // logged, so the configuration keeps its default loader and dev mode stays on.
                LOG.error("Could not initialize the FileTemplateLoader!", e);
            }
        } else {
            // Classpath templates come first, and CloudOverrideTemplateLoader is asked only for
            // names the classpath does not have.
            TemplateLoader[] loaders = new TemplateLoader[] {
                    new ClassTemplateLoader(FreemarkerTemplateProvider.class, "/templates/"),
                    new CloudOverrideTemplateLoader()
            };
            MultiTemplateLoader mtl = new MultiTemplateLoader(loaders);
            fmConfig.setTemplateLoader(mtl);
            fmConfig.setTemplateUpdateDelay(10000); // Cache that would be managed by Freemarker
            // A rethrown TemplateException reaches the catch in writeTo, which logs it and appends
            // a generic error notice.
            fmConfig.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        }

        // Limits which classes a template may create through ?new and turns off ?api, so templates
        // work only with the wrapped model values.
        fmConfig.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        fmConfig.setAPIBuiltinEnabled(false);
        // With localized lookup off, a name such as list-mobile.ftl is loaded exactly as given,
        // without locale-suffixed variants. resolveTemplate relies on this when it builds
        // device-specific names itself.
        fmConfig.setLocalizedLookup(false);

        // This is only the default. writeTo sets the request locale on each processing
        // environment before processing.
        fmConfig.setLocale(new Locale("cs", "CZ"));
        fmConfig.setDefaultEncoding("utf-8");
        fmConfig.setOutputEncoding("utf-8");
        fmConfig.setURLEscapingCharset("utf-8");

        // Default display patterns: day and month have no leading zeros and the year has four
        // digits, and the time form adds the hour without a leading zero and two-digit minutes.
        fmConfig.setDateFormat("d.M.yyyy");
        fmConfig.setDateTimeFormat("d.M.yyyy H:mm");
        // The developer documentation variant maps the URL suffix .dev to template names ending in
        // -devdoc and is the only variant marked as developer documentation; .extjs maps to
        // -extjs.
        variants = new HtmlVariant[] {
                new HtmlVariant(DEVELOPER_DOC_SUFFIX, ".dev", true),
                new HtmlVariant("-extjs", ".extjs", false),
        };
    }

    /**
     * Pairs a template name suffix with the request URL suffix that selects it, plus a flag that
     * writeTo exposes to templates as isDeveloperDoc.
     */
    public static class HtmlVariant {
        private String suffix, urlSuffix;
        private boolean isDeveloperDoc;

        public HtmlVariant(String suffix, String urlSuffix, boolean isDeveloperDoc) {
            this.suffix = suffix;
            this.urlSuffix = urlSuffix;
            this.isDeveloperDoc = isDeveloperDoc;
        }

        public String getSuffix() {
            return suffix;
        }

        public String getUrlSuffix() {
            return urlSuffix;
        }

        public boolean getIsDeveloperDoc() {
            return isDeveloperDoc;
        }
    }

    /**
     * Resolves the plain template with no device-specific name.
     */
    public static String resolveTemplate(String path) {
        return resolveTemplate(path, null);
    }

    /**
     * Returns the template name as given to FreeMarker, or null when no template exists. For
     * example, "company/list" with type mobile is tried as "company/list-mobile.ftl"; if that file
     * is missing, the call repeats with no type and tries "company/list.ftl". Any IOException
     * other than FileNotFoundException is rethrown unchecked.
     */
    public static String resolveTemplate(String path, DeviceType type) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("resolveTemplate(%s, %s)", path, type));
        }

        String filePath;

        // The check is for "ftl" without the dot, so any path ending in those three letters is
        // used unchanged and no device suffix is added.
        if (path.endsWith("ftl")) {
            filePath = path;
        } else if (type != null) {
            filePath = path + "-" + type + ".ftl";
        } else {
            filePath = path + ".ftl";
        }

        boolean templateFound;
        try {
            // Loading the template is used here only to test that it exists. The loaded template
            // is cached by the configuration, so the later writeTo call can reuse it.
            Template t = fmConfig.getTemplate(filePath);
            templateFound = t != null;

            // This fallback to the plain template covers getTemplate returning null. A missing
            // device-specific file throws FileNotFoundException, and the catch below retries the
            // template without a device type the same way.
            if (!templateFound && type != null) {
                return resolveTemplate(path, null);
            }

            if (!templateFound) {
                LOG.debug("Template not found [Given path: " + path + "] [full path: " + filePath + "]");
            }

        } catch (FileNotFoundException e) {
            if (type != null) {
                return resolveTemplate(path, null);
            }
            LOG.debug("Template not found [Given path: " + path + "] [full path: " + filePath + "]");
            // A missing plain template gives null, which tells Jersey this processor cannot render
            // the view.
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return templateFound ? filePath : null;
    }

    /**
     * Jersey passes the view name here. When the request path ends with a variant's URL suffix,
     * the suffixed template is tried first; the recursive call cannot pick the same variant again
     * because the path now ends with its suffix. For example, request "x/faktura.dev" with path
     * "faktura" tries "faktura-devdoc", and if that is null it falls back to "faktura". No device
     * type is passed, so only plain names are resolved here.
     */
    public String resolve(String path) {
        for (HtmlVariant variant : variants) {
            if (uriInfo.getPath().endsWith(variant.getUrlSuffix()) && !path.endsWith(variant.getSuffix())) {
                String r = resolve(path + variant.getSuffix());
                if (r != null) {
                    return r;
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Resolving freemarker template path (" + path + ")");
        }
        return resolveTemplate(path);
    }

    /**
     * Strips the suffix once if present: "/a/b.dev" with ".dev" gives "/a/b", and a URL without
     * the suffix comes back unchanged.
     */
    public String removeSuffix(String url, String suffix) {
        if (url.endsWith(suffix)) {
            url = url.substring(0, url.length() - suffix.length());
        }
        return url;
    }

    /**
     * Builds the variable map for one template call and processes the template. Model entries are
     * copied first, so any later put with the same key, such as isDevel or baseUrl, replaces the
     * model's value.
     */
    public void writeTo(String resolvedPath, Object model, OutputStream out) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Evaluating freemarker template (" + resolvedPath + ") with model of type " + (model == null ? "null" : model.getClass().getSimpleName()));
        }

        // Pushes out any bytes already written to the stream before template output starts through
        // the new writer.
        out.flush();
        Template template = fmConfig.getTemplate(resolvedPath);
        LOG.debug("OK: Resolved freemarker template");
        OutputStreamWriter writer = new MyOutputStreamWriter(out, "utf-8");

        Map<String, Object> vars;

        // A Map model is copied, so the helper entries added below do not change the caller's map.
        // Any other model, including null, is exposed to templates as "it".
        if (model instanceof Map) {
            vars = new HashMap<String, Object>((Map) model);
        } else {
            vars = new HashMap<String, Object>();
            vars.put("it", model);
        }
        boolean isDeveloperDoc = false;
        String baseUrl = AbsolutePath.get(uriInfo, httpHeaders).getPath();
        // The loop turns the request URL into a base URL without its view suffix. For resolvedPath
        // "faktura-devdoc.ftl" and path "/x/faktura.dev", the first variant matches:
        // isDeveloperDoc becomes true and ".dev" is removed. The second variant does not match, so
        // only ".html" is removed, which changes nothing here. For "faktura.ftl" with
        // "/x/faktura.html", the result is "/x/faktura".
        for (HtmlVariant variant : variants) {
            if (resolvedPath.contains(variant.getSuffix())) {
                isDeveloperDoc = variant.getIsDeveloperDoc();
                baseUrl = removeSuffix(baseUrl, variant.getUrlSuffix());
            } else {
                baseUrl = removeSuffix(baseUrl, ".html");
            }
        }

        // Adds mobile detection data
        MobileDetector detector = MobileDetector.detect(request, response);
        vars.put("isNotSupportedBrowser", detector.isNotSupportedBrowser);
        vars.put("isDevel", isDevel);
        vars.put("isProduction", !isDevel);
        boolean isSnapshot = WSUtils.isSnapshotVersion(TalreTroServer.getVersion()) ;
        vars.put("isSnapshot", isSnapshot);
        vars.put("hasInternalDevdocAccess", CsLicenseHelper.instance(securityContext).isInternal());
        // Tablet is checked before mobile, so a device flagged as both is treated as a tablet.
        DeviceType deviceType = null;
        if (detector.isTablet) {
            deviceType = DeviceType.tablet;
        } else if (detector.isMobile) {
            deviceType = DeviceType.mobile;
        } else {
            deviceType = DeviceType.web;
        }

        vars.put("isMobile", detector.isMobile);

        // zda je nastaven cookie s nastavenim aktivniho stylu menu
        boolean smallMenu = false;
        final Cookie[] cookies = request.getCookies();

        // getCookies may return null when the request has no cookies. If several useSmallMenu
        // cookies are present, the last one wins, and any value other than "true" (ignoring case)
        // gives false.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if ("useSmallMenu".equalsIgnoreCase(cookie.getName()) && cookie.getValue() != null) {
                    smallMenu = Boolean.parseBoolean(cookie.getValue());
                }
            }
        }

        vars.put("useSmallMenu", smallMenu);
        vars.put("isTablet", detector.isTablet);
        vars.put("isSlowMobile", detector.isSlowMobile);

        String userAgent = request.getHeader("user-agent");
        final boolean isTalreTro = MobileDetector.matchesAgent(userAgent, new String [] {"talretro"});
        // Only clients whose user agent contains the talretro marker get the absolute static
        // prefix built further below.
        boolean optimizeCaching = isTalreTro;

        boolean isMenu = false;
        // Each of these flags depends only on whether the query parameter is present, so
        // "?isPanel=false" still gives true.
        if (uriInfo.getQueryParameters().containsKey("isMenu")) {
            isMenu = true;
        }
        vars.put("isMenu", isMenu);

        vars.put("deviceType", deviceType);
        boolean isPanel = false;
        if (uriInfo.getQueryParameters().containsKey("isPanel")) {
            isPanel = true;
        }
        vars.put("isPanel", isPanel);
        boolean isModal = false;
        if (uriInfo.getQueryParameters().containsKey("isModal")) {
            isModal = true;
        }
        vars.put("isModal", isModal);
        boolean hideHelp = false;
        if (uriInfo.getQueryParameters().containsKey("hideHelp")) {
            hideHelp = true;
        }
        vars.put("hideHelp", hideHelp);
        boolean hideToolbar = false;
        if (uriInfo.getQueryParameters().containsKey("hideToolbar")) {
            hideToolbar = true;
        }
        vars.put("hideToolbar", hideToolbar);
        boolean hideFilter = false;
        if (uriInfo.getQueryParameters().containsKey("hideFilter")) {
            hideFilter = true;
        }
        vars.put("hideFilter", hideFilter);
        boolean hideRelations = false;
        if (uriInfo.getQueryParameters().containsKey("hideRelations")) {
            hideRelations = true;
        }
        vars.put("hideRelations", hideRelations);
        boolean isPlain = false;
        if (uriInfo.getQueryParameters().containsKey("isPlain")) {
            isPlain = true;
        }
        vars.put("isPlain", isPlain);
        boolean inDesktopApp = false;
        if (uriInfo.getQueryParameters().containsKey("inDesktopApp")) {
            inDesktopApp = true;
        }
        vars.put("inDesktopApp", inDesktopApp);

        // The lambda hands over the default group id as a supplier, so the database is queried
        // only if stayInOldWui actually needs the value.
        vars.put("stayInOldWui", FlexiBeeHandlerFilter.stayInOldWui(request, () -> DatabaseManagerFactory.instance().getDefaultIdCsSkupina()));
        vars.put("wuiPath", AppConstants.getWuiPath());

        // Default is web
        String skin = "web/def";
        if (detector.isMobile) {
            skin = "mob/and";
        }


        String theme;
        // Multi-instance servers read the theme from server variables, and the rest read it from
        // the web configuration.
        if (DatabaseManagerFactory.instance().getServerConfiguration().isMultiInstance()) {
            theme = DatabaseManagerFactory.instance().getVariables().getWebTheme();
        } else {
            theme = DatabaseManagerFactory.instance().getServerConfiguration().getWebConf().getTheme();
        }

        String companyId = null;

        // companyId stays null unless the model carries a company, and the override helper below
        // receives that null too.
        if (model instanceof Companyable) {
            companyId = ((Companyable) model).getCompanyId();

            vars.put("companyId", companyId);
        }

        // The request locale sets languageCode, the localisation helpers and the processing
        // environment, while the configuration locale remains only the default.
        Locale locale = LocaleResolver.getLocale(httpHeaders);

        vars.put("languageCode", locale.getLanguage());
        vars.put("skin", skin);
        vars.put("theme", theme);
        vars.put("isDeveloperDoc", isDeveloperDoc);
        vars.put("uriInfo", uriInfo);
        vars.put("baseUrl", baseUrl);
        vars.put("goBackUrl", new GoBackUrlMethod(uriInfo));
        vars.put("override", new OverrideMethod(DeveloperDirectory.path, DatabaseManagerFactory.instance().getCentralServerDatabase().getInstanceId(), companyId));
        vars.put("cloudOverride", new CloudOverrideMethod());
        vars.put("themedAsset", new IsThemedAssetMethod());
        vars.put("themeOrSkin", new ThemeOrSkinMethod());
        vars.put("durationTool", FlexiContainer.getMainComponentIfExists(DurationMethod.class));
        vars.put("asDate", new AsDateMethod());
        vars.put("formListUrl", new FkFormUrlListMethod(securityContext, uriInfo));
        vars.put("formNewUrl", new FkFormUrlNewMethod(securityContext, uriInfo));
        vars.put("canShowAtLeastOne", new CanShowAtLeastOneMethod());
        vars.put("canEditAtLeastOne", new CanEditAtLeastOneMethod());
        vars.put("urlEncode", new UrlEncodeMethod());
        vars.put("objectsEqual", new ObjectsEqualMethod());

        // userContext stays null unless the model provides one. The help, settings, project and
        // license entries below are then left out of the map, and templates must allow for that.
        UserContext userContext = null;

        if (model instanceof UserContextable) {
            UserContextable userContextable = (UserContextable) model;
            userContext = userContextable.getUserContext();
        }

        // The same LangMethod instance is shared by the navigation path and all five text
        // localizers, so they all translate with one user context and locale.
        LangMethod langMethod = new LangMethod(userContext, locale);
        vars.put("lang", langMethod);
        vars.put("langMenu", new LangMenuMethod(userContext, locale));
        vars.put("naviPath", new FreemarkerNaviPathMethod(langMethod, uriInfo));
        vars.put("actText", new LocalizeTextMethod("actions", langMethod));
        vars.put("btnText", new LocalizeTextMethod("buttons", langMethod));
        vars.put("dlgText", new LocalizeTextMethod("dialogs", langMethod));
        vars.put("msgText", new LocalizeTextMethod("messages", langMethod));
        vars.put("lblText", new LocalizeTextMethod("labels", langMethod));

        ServerConfiguration serverConfig = (ServerConfiguration) FlexiContainer.getMainComponent(ServerConfiguration.class);
        // A cloud configuration always reports port 5434, and any other configuration reports its
        // configured default port. Both serverHost and staticPrefix use this value, not the port
        // the request arrived on.
        int serverPort = serverConfig.isCloudConfig() ? 5434 : serverConfig.getDefaultPort();

        vars.put("formInfo", new FormInfoMethod(userContext));
        vars.put("isSecure", request.isSecure());
        vars.put("serverHost", request.getServerName() + ":" + serverPort);
        vars.put("serverName", request.getServerName()); // host without port
        vars.put("serverPort", serverPort);
        vars.put("serverVersion", TalreTroServer.getVersion());
        // Only clients whose user agent matches "talretro" get an absolute http URL with host and
        // port for static files. Everyone else gets a path relative to the host.
        vars.put("staticPrefix", optimizeCaching ? "http://" + request.getServerName() + ":" + serverPort + "/" + TalreTroServer.FLEXIBEE_STATIC : "/" + TalreTroServer.FLEXIBEE_STATIC);
        vars.put("devDocMsg", new DevDocMsgMethod(userContext, locale));
        vars.put("licenseHelper", CsLicenseHelper.instance(securityContext));

        CompanyManager companyManager = (CompanyManager) FlexiContainer.getMainComponent(CompanyManager.class);
        vars.put("companies", new CompaniesMethod(companyManager, securityContext, AbstractCompaniesResource.ListingMode.NORMAL));
        vars.put("companiesAll", new CompaniesMethod(companyManager, securityContext, AbstractCompaniesResource.ListingMode.ALL));
        vars.put("companiesExtended", new CompaniesMethod(companyManager, securityContext, AbstractCompaniesResource.ListingMode.EXTENDED));

        // Always true for every template rendered here.
        vars.put("isStatic", true);
        vars.put("newMarker", new MarkerMethod());
        vars.put("resolveTemplate", new ResolveTemplateMethod());
        vars.put("menuTool", new MenuMethod(userContext, uriInfo, locale));

        // Help is added only when the model names an evidence type and a user context exists.
        if (model instanceof Evidenceable && userContext != null) {
            EvidenceTypeContract e = ((Evidenceable) model).getEvidenceType();
            vars.put("help", new HelpMethod(e, userContext));
        }
        vars.put("now", new Date());

        if (userContext != null) {
            vars.put("settings", new SettingsMethod(userContext, userContext.getCompanyContext()));
            vars.put("project", new ProjectMethod(userContext, userContext.getCompanyContext()));

            String customerNumber = userContext.getCustomerNumber();
            // A space is inserted after the third character for display: "12345678" becomes "123
            // 45678". Null values and values of three characters or fewer are passed through
            // unchanged.
            if (customerNumber != null && customerNumber.length() > 3) {
                customerNumber = customerNumber.substring(0, 3) + " " + customerNumber.substring(3);
            }
            vars.put("customerNumber", customerNumber);
            vars.put("licenseKey", userContext.getLicenseKey());
            vars.put("licenseUserName", userContext.getLicenseUserName());
        }

        vars.put("currentLicense", new CurrentLicenseMethod(securityContext));

        boolean isLogged = false;
        boolean isDesktop = false;
        // The principal is read twice. If it is not a TalreTroPrincipal, the cast throws
        // ClassCastException and the template is not rendered.
        if (securityContext.getUserPrincipal() != null) {
            // Any principal is cast to TalreTroPrincipal.
            final TalreTroPrincipal user = (TalreTroPrincipal) securityContext.getUserPrincipal();
            if (user != null) {
                vars.put("loggedUser", user);
                isLogged = true;
                // Desktop is set only for a logged-in principal whose client type equals DESKTOP,
                // so anonymous requests always get false.
                isDesktop = user.getClientType() != null && ClientType.DESKTOP.equals(user.getClientType());

                final AuthSessionId authSessionId = user.getAuthSessionId();
                if (authSessionId != null) {
                    vars.put("authSessionId", authSessionId.getSessionId());
                }
            }
        }
        vars.put("isDesktop", isDesktop);

        vars.put("isLogged", isLogged);
        vars.put("isCloud", Cloud.isCloud());
        vars.put("csrfToken", CsrfToken.get(request, response));
        vars.put("hsv2rgb", new Hsv2RgbColorMethod());
        vars.put("sizePretty", new PrintSizePrettyMethod());
        vars.put("hasDach", hasDach());
        vars.put("hasOnlyDach", hasOnlyDach());

        try {
            // The environment is created from the finished map, so every put must come before this
            // call. Its locale is set before processing, so number and date formatting follow the
            // request.
            Environment env = template.createProcessingEnvironment(vars, writer);
            env.setLocale(locale);
            env.process();
            LOG.debug("OK: Processed freemarker template");
        } catch (TemplateException t) {
            LOG.error("FreeMarker template '" + resolvedPath + "' error: " + t.getMessage(), t);
            // Outside dev mode a generic error notice is written straight to the stream after
            // whatever output already reached it.
            if (!isDevel) {
                // The notice is written as raw UTF-8 bytes to the stream and not through the
                // writer, so text still held in the writer may be emitted after it.
                out.write(("</body><h1>FreeMarker template error!</h1>").getBytes("utf-8"));
            }
        }
    }

    /**
     * True when the license grants legislation for at least one DACH country.
     */
    private boolean hasDach() {
        final CsLicenseHelper csLicenseHelper = CsLicenseHelper.instance(securityContext);
        return StatInfo.DACH_COUNTRY_CODES.stream().anyMatch(csLicenseHelper::hasLegislation);
    }

    /**
     * True only when some DACH legislation is licensed and no other supported country's
     * legislation is. A license with DACH plus one other supported country gives false, and a
     * license with none gives false.
     */
    private boolean hasOnlyDach() {
        final CsLicenseHelper csLicenseHelper = CsLicenseHelper.instance(securityContext);
        final boolean hasDachLegislation = StatInfo.DACH_COUNTRY_CODES.stream().anyMatch(csLicenseHelper::hasLegislation);
        final boolean hasNonDachLegislation = StatInfo.SUPPORTED_COUNTRY_CODES.stream().filter(stat -> !StatInfo.DACH_COUNTRY_CODES.contains(stat)).anyMatch(csLicenseHelper::hasLegislation);

        return hasDachLegislation && !hasNonDachLegislation;
    }
}
