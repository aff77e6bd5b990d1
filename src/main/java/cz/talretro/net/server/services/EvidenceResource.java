/*
 * Serves one evidence over JAX-RS: listing and filtering its records, resolving single records,
 * running actions and workflows on them, and describing its properties, reports, relations, XML
 * schemas and web toolbar. setup must run before other calls, because nearly every method reads
 * the evidence type, company resource and URI info it stores. The evidence object and the
 * RequestArgs are looked up lazily and cached. Record and filter paths pass through handle, list
 * and listInternal, which return ActionDetail or ActionList helpers that produce the response.
 * Sub-evidence paths build a child resource and re-enter handle at a deeper path offset.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.ActionDescriptor;
import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CustomDetail;
import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceFilterGroup;
import cz.talretro.api.EvidenceInfo;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.EvidenceTypeTree;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.PropertyDescriptorDeveloper;
import cz.talretro.api.PropertyNames;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.SubEvidenceParams;
import cz.talretro.api.SumaceEvidence;
import cz.talretro.api.UserContext;
import cz.talretro.api.XmlParameters;
import cz.talretro.net.server.action.ActionDetail;
import cz.talretro.net.server.action.ActionList;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.Evidenceable;
import cz.talretro.net.server.action.GroupedSumResource;
import cz.talretro.net.server.action.NaviPathControllable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.action.QueryInfo;
import cz.talretro.net.server.action.RestActionHelper;
import cz.talretro.net.server.action.SumResource;
import cz.talretro.net.server.freemarker.LangMethod;
import cz.talretro.net.server.http.Formats;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.MyUriBuilderProvider;
import cz.talretro.net.server.http.MyUriConnegFilter;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.data.ActionDescriptors;
import cz.talretro.net.server.services.data.DictionaryDescriptor;
import cz.talretro.net.server.services.data.NamedFilters;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.net.server.services.data.PropertyDescriptors;
import cz.talretro.net.server.services.data.PropertyDescriptorsTree;
import cz.talretro.net.server.services.data.RelationDescriptor;
import cz.talretro.net.server.services.data.RelationDescriptors;
import cz.talretro.net.server.services.data.ReportDescriptors;
import cz.talretro.net.server.services.data.ToolBarDescriptor;
import cz.talretro.net.server.services.data.ToolBarDescriptors;
import cz.talretro.net.server.services.data.WordDescriptor;
import cz.talretro.net.server.services.data.WorkflowDescriptors;
import cz.talretro.net.server.services.sencha.EvidenceSencha;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.EnabledAuthAbilities;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSFromJSON;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.Dictionary;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WebDavObj;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBException;

import org.apache.commons.collections.MapIterator;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * JAX-RS resource for managing one evidence.
 * <ul>
 * <li>/{id} resource to manage evidence record
 * <li>evidence@{filter} resource to manage evidence with named filter applied
 * <li>/({expr}) resource to manage filtered evidence
 * </ul>
 *
 * @param <E> type of managed evidence
 */
@ImplicitProduces("text/html")
public class EvidenceResource<E extends Evidence> extends AbstractEvidenceResource implements Documentable, NaviPathControllable, Evidenceable, OwnUrlable {
    private static final Logger LOG = LoggerFactory.getLogger(EvidenceResource.class);

    /**
     * Upper bounds that modifyLimitInUrl puts on the limit of PDF URLs. PDF_LIMIT_N applies when
     * the report's getPredvybranyPocet() is "N", and PDF_LIMIT in every other case, including when
     * no report is given.
     */
    private static final int PDF_LIMIT = 100;
    private static final int PDF_LIMIT_N = 1000;
    /**
     * Finds a limit query parameter and captures its digits in group 1. The leading \b needs a
     * word boundary before "limit", so "?limit=50" and "&limit=50" match while "nolimit=50" does
     * not; values with a sign or other non-digits are not matched.
     */
    private static final String LIMIT_REGEX = "\\blimit=([0-9]+)";

    /**
     * Matches the isModal flag together with one optional preceding ampersand.
     * addQueryToActionList removes only its first occurrence, so "a=1&isModal=true&b=2" becomes
     * "a=1&b=2".
     */
    private static final String QUERY_IS_MODAL = "[&]?isModal=(true|false)";

    /**
     * Plain numeric record id as regex text; it is compiled into ID_ONLY and also handed as text
     * to the schema template by putRegexpsForSchemaToMap.
     */
    private static final String ID_PATTERN = "([0-9]+)";
    /**
     * One or more bracketed identifiers in a row, each either a number or one of the prefixed
     * forms, for example "[123][code:ABC]"; moreIdsPattern wraps the alternation given to it.
     */
    private static final String MORE_IDS_PATTERN = moreIdsPattern("((ext:[^:]+:.+)|(code:.+)|(uuid:.+)|(ean:.+)|(plu:.+)|(vatid:.+)|(ws:.+)|(in:.+)|(key:.+)|(iban:.+))");
    /**
     * Prefixed identifier alternatives used for the XML schema model; they add a partnercode: form
     * to those in the request path patterns.
     */
    private static final String XML_EXT_ID_PATTERN = "((ext:[^:]+:.+)|(code:.+)|(uuid:.+)|(ean:.+)|(plu:.+)|(vatid:.+)|(ws:.+)|(in:.+)|(key:.+)|(iban:.+))|(partnercode:.+)";
    /** Just id */
    public static final Pattern ID_ONLY = Pattern.compile(ID_PATTERN, Pattern.CASE_INSENSITIVE);

    /** External id or more ids like [code:xx][ext:abc:yy] */
    public static final Pattern EXT_ID_OR_MORE_IDS = Pattern.compile("((ext:[^:]+:.+)|(code:.+)|(uuid:.+)|(ean:.+)|(plu:.+)|(vatid:.+)|(ws:.+)|(in:.+)|(key:.+)|(iban:.+))|"
            + MORE_IDS_PATTERN);

    /**
     * A parenthesised filter expression. Callers use matches(), so the whole segment must start
     * with "(" and end with ")". Group 1 is greedy, so "(a='x') and (b='y')" yields "a='x') and
     * (b='y'".
     */
    public static final Pattern FILTER = Pattern.compile("\\((.*)\\)");

    /**
     * Evidence types for which getAllowToolbar answers true; any type absent from this set gets
     * false.
     */
    private static final Set<EvidenceType> TOOLBAR_ALLOWED = EnumSet.of(EvidenceType.ADRESAR, EvidenceType.ADR_UDALOST, EvidenceType.DODAVATEL,
            EvidenceType.ODBERATEL, EvidenceType.SMLOUVA, EvidenceType.DODAVATELSKA_SMLOUVA, EvidenceType.SMLOUVA_POLOZKA, EvidenceType.TYP_SMLOUVY,
            EvidenceType.DODAVATELSKY_TYP_SMLOUVY, EvidenceType.STAV_SMLOUVY, EvidenceType.SADY_A_KOMPLETY, EvidenceType.FORMA_UHRADY,
            EvidenceType.FORMA_DOPRAVY, EvidenceType.ADR_KONTAKT, EvidenceType.ADR_BANKOVNI_UCET, EvidenceType.MISTO_URCENI, EvidenceType.SKUPINA_FIREM,
            EvidenceType.REZERVACE, EvidenceType.MAPOVANI_SKLADU, EvidenceType.TYP_AKTIVITY, EvidenceType.TYP_NAKLADU, EvidenceType.STAV_ZAKAZKY,
            EvidenceType.TYP_ZAKAZKY, EvidenceType.HODNOCENI_ZAKAZKY, EvidenceType.NASTAVENI, EvidenceType.SAZBA_DPH, EvidenceType.STREDISKO,
            EvidenceType.CINNOST, EvidenceType.STAT, EvidenceType.STAT_DPH, EvidenceType.MENA, EvidenceType.KURZ, EvidenceType.KURZ_PRO_CENOTVORBU,
            EvidenceType.KURZ_PRO_PRECENENI, EvidenceType.KONST_SYM, EvidenceType.PENEZNI_USTAV, EvidenceType.MERNA_JEDNOTKA, EvidenceType.PSC,
            EvidenceType.UCETNI_OSNOVA, EvidenceType.UCET, EvidenceType.SKUPINA_ZBOZI, EvidenceType.POPLATKY, EvidenceType.PODOBNE_ZBOZI, EvidenceType.CENIK,
            EvidenceType.CLENENI_DPH, EvidenceType.STITEK, EvidenceType.SKLAD, EvidenceType.UMISTENI_VE_SKLADU, EvidenceType.UMISTENI_VE_SKLADU_REGAL,
            EvidenceType.UMISTENI_VE_SKLADU_POLICE, EvidenceType.UMISTENI_VE_SKLADU_MISTNOST, EvidenceType.SKLADOVY_POHYB_TYP, EvidenceType.SKLADOVY_POHYB,
            EvidenceType.POKLADNA, EvidenceType.CENOVA_UROVEN, EvidenceType.BANKA, EvidenceType.BANKA_TYP, EvidenceType.BANKA_RADA,
            EvidenceType.POKLADNI_POHYB, EvidenceType.POKLADNI_POHYB_TYP, EvidenceType.BANKOVNI_UCET, EvidenceType.FAKTURA_IN_TYP,
            EvidenceType.FAKTURA_OUT_TYP, EvidenceType.OBJEDNAVKA_IN_TYP, EvidenceType.OBJEDNAVKA_OUT_TYP, EvidenceType.NABIDKA_IN_TYP,
            EvidenceType.NABIDKA_OUT_TYP, EvidenceType.POPTAVKA_IN_TYP, EvidenceType.POPTAVKA_OUT_TYP, EvidenceType.FAKTURA_IN_RADA,
            EvidenceType.FAKTURA_OUT_RADA, EvidenceType.OBJEDNAVKA_IN_RADA, EvidenceType.OBJEDNAVKA_OUT_RADA, EvidenceType.NABIDKA_IN_RADA,
            EvidenceType.NABIDKA_OUT_RADA, EvidenceType.POPTAVKA_IN_RADA, EvidenceType.POPTAVKA_OUT_RADA, EvidenceType.OBJEDNAVKA_IN,
            EvidenceType.OBJEDNAVKA_OUT, EvidenceType.NABIDKA_IN, EvidenceType.NABIDKA_OUT, EvidenceType.POPTAVKA_IN, EvidenceType.POPTAVKA_OUT,
            EvidenceType.POHLEDAVKA_TYP, EvidenceType.PREDPIS_ZAUCTOVANI, EvidenceType.VZAJEMNY_ZAPOCET_TYP, EvidenceType.TEXT, EvidenceType.RADA,
            EvidenceType.UCETNI_OBDOBI, EvidenceType.ZAKAZKA, EvidenceType.UZIVATELE, EvidenceType.CENIK, EvidenceType.FAKTURA_OUT, EvidenceType.PRODEJKA,
            EvidenceType.FAKTURA_IN, EvidenceType.INTERNI_DOKLAD, EvidenceType.INTERNI_DOKLAD_TYP, EvidenceType.INTERNI_DOKLAD_RADA, EvidenceType.ZAVAZEK,
            EvidenceType.ZAVAZEK_TYP, EvidenceType.ZAVAZEK_RADA, EvidenceType.POHLEDAVKA, EvidenceType.POHLEDAVKA_RADA,
            EvidenceType.INTRASTAT_DODACI_PODMINKY, EvidenceType.INTRASTAT_DRUH_DOPRAVY, EvidenceType.INTRASTAT_KOD_NOMENKLATURY,
            EvidenceType.INTRASTAT_KRAJ_URCENI, EvidenceType.INTRASTAT_KURZ, EvidenceType.INTRASTAT_MERNA_JEDNOTKA, EvidenceType.INTRASTAT_OBCHODNI_TRANSAKCE,
            EvidenceType.INTRASTAT_ZVLASTNI_POHYB, EvidenceType.EET_KOMUNIKACE, EvidenceType.CERTIFIKAT_EET, EvidenceType.STAV_OBCHODNIHO_DOKLADU);

    public static final String QUERY_PATH = "/query";
    public static final String ALL_PROPERTIES_PATH = "/all-properties";
    public static final String DICTIONARY_PATH = "/dictionary";
    public static final String PROPERTIES_PATH = "/properties";
    public static final String REPORTS_PATH = "/reports";

    /**
     * Kind of evidence this resource serves; setup rejects null, so it is set whenever setup has
     * run.
     */
    protected EvidenceType evidenceType;

    /**
     * Company owning the evidence; it supplies the company id for every URI built here and the
     * HTTP headers for myUriBuilder.
     */
    protected AbstractCompanyResource companyResource;

    /**
     * Name passed with the type to the company context when getEvidence looks the evidence up.
     */
    protected String evidenceName;

    /**
     * Request URI data stored by setup. Path segments and the raw query for navigation, toolbar
     * prefixes, filters and property descriptions are read from this field.
     */
    protected UriInfo uriInfo;
    /**
     * Builds absolute URIs from the request and the company headers; created once in setup.
     */
    protected MyUriBuilder myUriBuilder;
    /**
     * Cache filled by the first getRequestArgs call. Nothing in this class clears it, so its
     * values stay fixed for the life of the instance.
     */
    protected RequestArgs requestArgs;
    /**
     * Named filter taken from an "evidence@filter" path segment by handle and passed by list to
     * listInternal; null when no "@" was present.
     */
    protected String filterName;

    /**
     * Must be called before the resource is used. It calls the parent setup first, throws
     * IllegalArgumentException for a null evidence type, and reads headers from companyService, so
     * that argument must not be null either. The evidence itself is not loaded here; getEvidence
     * does that on demand.
     */
    public void setup(UserContext userContext, String evidenceName, EvidenceType evidenceType, AbstractCompanyResource companyService,
            SecurityContext securityContext, UriInfo uriInfo) {
        super.setup(userContext, securityContext);
        if (evidenceType == null)
            throw new IllegalArgumentException("EvidenceType can't be null");
        this.companyResource = companyService;
        this.evidenceType = evidenceType;
        this.evidenceName = evidenceName;
        this.uriInfo = uriInfo;
        this.myUriBuilder = MyUriBuilderProvider.createMyUriBuilder(uriInfo, companyService.getHttpHeaders());
    }

    /**
     * Set by the one-argument constructor, by getEvidence on first use, or directly by
     * getSubEvidence on a child resource it has just created. Once it is set, getEvidence no
     * longer consults the company context.
     */
    private E evidence;

    /**
     * Looks the evidence up in the company context by type and name on the first call and caches
     * it. A missing evidence raises Jersey's NotFoundException, which becomes a 404. The field
     * stays null in that case, so the next call tries the lookup again.
     */
    public final E getEvidence() {
        if (evidence == null) {
            @SuppressWarnings("unchecked")
            E ev = (E) getCompanyContext().getEvidence(this.evidenceType, evidenceName);
            evidence = ev;
            if (evidence == null) {
                throw new NotFoundException();
            }
        }
        return evidence;
    }

    /**
     * Short alias of getEvidence with the same caching and 404 behaviour; getActions, getToolBars
     * and the message helpers below call it.
     */
    public final E getEv() {
        return getEvidence();
    }

    /**
     * No-argument form for resources whose evidence is found later by getEvidence; setup must
     * still be called.
     */
    public EvidenceResource() {
    }

    /**
     * Starts with a known evidence, so getEvidence returns it without a lookup. setup is still
     * needed for the type, company and URI data.
     */
    public EvidenceResource(final E evidence) {
        this.evidence = evidence;
    }

    /**
     * Request context bound to this resource's evidence, so calling it loads the evidence if it is
     * not loaded yet.
     */
    public RequestContext getRequestContext() {
        return super.getRequestContext(getEvidence());
    }

    /**
     * Built once per instance from the request context and the suffix of the original path
     * recorded by MyUriConnegFilter. For a path ending "adresar.json" the suffix is ".json"; with
     * no dot it is empty. Later calls return the cached object.
     */
    public RequestArgs getRequestArgs() {
        if (this.requestArgs != null)
            return this.requestArgs;
        String suffix = "";
        String originalUri2 = MyUriConnegFilter.getOriginalPath();
        if (originalUri2.lastIndexOf('.') != -1) {
            suffix = originalUri2.substring(originalUri2.lastIndexOf('.'));
        }
        this.requestArgs = new RequestArgs(getRequestContext(), suffix);
        return this.requestArgs;
    }

    /**
     * Tag name the evidence gives for the current request arguments.
     */
    public String getTagName() {
        E e = getEvidence();
        return e.getTagName(getRequestArgs());
    }

    /**
     * The evidence name for the current request with "!!!" put in front of it; getShortName works
     * on this prefixed value.
     */
    @Override
    public String getName() {
        E e = getEvidence();
        return "!!!" + e.getName(getRequestArgs());
    }

    /**
     * Cuts the trimmed name at its first space, so "!!!Order list" gives "!!!Order"; a name
     * without spaces is returned whole.
     */
    @Override
    public String getShortName() {
        String shortName = getName().trim();
        if (shortName.indexOf(" ") != -1) {
            shortName = shortName.substring(0, shortName.indexOf(" "));
        }
        return shortName;
    }

    /**
     * Keeps filtered listings out of the navigation path. When the last path segment is a
     * parenthesised filter such as "(kod='A')" it answers false; otherwise it answers true.
     */
    @Override
    public boolean shouldAddToNaviPath() {
        String lastSegment = uriInfo.getPathSegments().get(uriInfo.getPathSegments().size() - 1).getPath();
        if (FILTER.matcher(lastSegment).matches()) {
            return false;
        }
        return true;
    }

    /**
     * List and detail views share one format set here; both delegate to getSupportedFormats.
     */
    public Collection<DataType> getListSupportedFormats() throws WSBusinessException {
        return getSupportedFormats();
    }

    public Collection<DataType> getDetailSupportedFormats() throws WSBusinessException {
        return getSupportedFormats();
    }

    /**
     * XML and JSON in every case, plus PDF when the evidence has reports. A fresh list is
     * returned, so callers may add to it.
     */
    @Override
    public Collection<DataType> getSupportedFormats() throws WSBusinessException {
        List<DataType> types = new ArrayList<>(Arrays.asList(DataType.xml, DataType.json));
        if (getHasReports()) {
            types.add(DataType.pdf);
        }
        return types;
    }

    /**
     * @return true if evidence contains any record
     */
    protected final boolean haveData() throws WSBusinessException {
        // Counts rows with empty parameters, so no list filters from the request are applied; the
        // result is true when at least one row exists.
        ParametersHolder ph = new ParametersHolder();
        return this.getEvidence().getRowCount(getRequestArgs(), ph) > 0;
    }

    /**
     * The id is inserted with buildFromEncoded, so it is not percent-encoded again. It must
     * already be in URL form, for example "123" or an encoded "code:ABC".
     */
    public URI getDetailURI(String id) {
        String path = ApiHelper.getEvidenceUrl(companyResource.getCompanyId(), this.getEvidenceType());
        return myUriBuilder.fromPath(path + "/{id}").buildFromEncoded(id);
    }

    /**
     * URI of the evidence list for the current company, without filter or query.
     */
    public URI getListURI() {
        String path = ApiHelper.getEvidenceUrl(companyResource.getCompanyId(), this.getEvidenceType());
        return myUriBuilder.fromPath(path).build();
    }

    /**
     * The resource's own URI is its list URI; the passed UriInfo is not used.
     */
    @Override
    public URI getOwnURI(UriInfo uriInfo) {
        return getListURI();
    }

    @Override
    public EvidenceType getEvidenceType() {
        return evidenceType;
    }

    public AbstractCompanyResource getCompanyResource() {
        return this.companyResource;
    }

    /**
     * This method and the two after it ask the evidence with the current request arguments, so
     * they load the evidence if needed.
     */
    public boolean supportsSuggest() {
        return getEvidence().supportsSuggest(getRequestArgs());
    }

    public boolean supportsFullText() {
        return getEvidence().supportsFullText(getRequestArgs());
    }

    public boolean getIsDoklad() {
        return getEvidence().getIsDoklad(getRequestArgs());
    }

    /**
     * Entry point when this resource is reached as a sub-resource. depth says how many id and
     * sub-evidence pairs precede the evidence segment; the method reads the evidence segment and
     * the segment after it. With nothing after it, the list is produced at once. Otherwise the
     * resource itself is returned, so JAX-RS matches the rest of the path against its annotated
     * methods.
     */
    public Object handle(final int depth, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams)
            throws WSBusinessException {
        LOG.trace("handle(depth={}, ui, request, httpRequest, response, httpHeaders, httpParams)", depth);
        String param = "";
        // Index of the segment after the evidence segment. Depth 0 gives 3, so the evidence is at
        // index 2 and its parameter at index 3; depth 1 gives 5, skipping a record id and a
        // sub-evidence name.
        int d = 1 + (depth + 1) * 2;
        ArrayList<PathSegment> ps = new ArrayList<>(ui.getPathSegments());
        // Segments "v2" and "v3" are removed, so pathSize and the indexes below both address the
        // remaining segment list.
        ps.removeIf(s -> "v3".equals(s.getPath()) || "v2".equals(s.getPath()));
        int pathSize = ps.size();
        // A path that stops at the evidence segment leaves param empty, which selects the list
        // branch below.
        if (pathSize > d) {
            param = ps.get(d).getPath();
        }
        // Reset first, so a filter from an earlier call on this instance does not carry into this
        // one.
        this.filterName = null;
        if (pathSize >= d) {
            // The local variable holds the evidence path segment, not the evidenceName field.
            String evidenceName = ps.get(d - 1).getPath();
            // Everything after the first "@" is the filter name, so "invoices@unpaid" gives
            // "unpaid"; an empty suffix gives an empty name, which listInternal ignores.
            int pos = evidenceName.indexOf('@');
            if (pos != -1) {
                filterName = evidenceName.substring(pos + 1);
            }
        }
        if (param.isEmpty()) {
            return listInternal(ui, request, this.filterName, param, httpRequest, response, httpHeaders, httpParams);
        } else {
            return this;
        }
    }

    @Override
    public String getEvidenceName() {
        return this.evidenceName;
    }

    /**
     * @return property descriptors for property of evidence
     */
    public PropertyDescriptors describeProperties() throws WSBusinessException {
        return describeProperties(false);
    }

    /**
     * @return complete description of api
     */
    @Path(ALL_PROPERTIES_PATH)
    public PropertyDescriptors describeAllProperties(@QueryParam("no-comments") boolean noComments) throws WSBusinessException {
        // The all-properties variant uses Info.all and ignores any custom detail from the query.
        return describeProperties(true).setNoComments(noComments);
    }

    /**
     * @return analogous to {@link #describeAllProperties(boolean)} but returns only visible properties
     */
    @Path(PROPERTIES_PATH)
    public PropertyDescriptors describeVisibleProperties(@QueryParam("no-comments") boolean noComments) throws WSBusinessException {
        // Same as describeAllProperties, except that the detail level and custom detail come from
        // the query, with full as the default level.
        return describeProperties(false).setNoComments(noComments);
    }

    /**
     * @return property descriptors for property of evidence
     */
    protected PropertyDescriptors describeProperties(boolean allActive) throws WSBusinessException {
        // Leaves out outdated aliases; in this class only buildPropertyDescriptorsTree asks for
        // them, through the two-argument form.
        return describeProperties(allActive, false);
    }

    /**
     * @return property descriptors for property of evidence
     */
    protected PropertyDescriptors describeProperties(boolean allActive, boolean zahrnoutZastaraleAliasy) throws WSBusinessException {
        // Asks the evidence for its item description, then adds a link to every property that
        // points to another evidence, so clients can follow the foreign key to that evidence's
        // properties.
        E e = getEvidence();
        // allActive selects Info.all and no custom detail; otherwise both come from the request
        // query, with full as the default level.
        ListParameters.Info info = allActive ? ListParameters.Info.all : ActionTool.getInfoFromQuery(uriInfo, ListParameters.Info.full);
        CustomDetail customDetail = allActive ? null : ActionTool.getCustomDetailFromQuery(uriInfo);
        Collection<?> list = e.describeItem(getRequestArgs(), info, customDetail, true, zahrnoutZastaraleAliasy);
        for (Object object : list) {
            PropertyDescriptorDeveloper pd = (PropertyDescriptorDeveloper) object;
            EvidenceType fkEvidence = pd.getFkEvidenceType();
            // A link is set only when the mapping knows a resource path for the target type; other
            // foreign-key properties are left as they were.
            if (fkEvidence != null) {
                EvidenceResourceMapping.EvidenceResourceDescriptor desc = EvidenceResourceMapping.REAL.getDescriptorForType(fkEvidence);
                if (desc != null) {
                    pd.url = ApiHelper.getPropertyUrl(companyResource.getCompanyId(), fkEvidence, desc.getPath(), uriInfo);
                }
            }
        }
        // The loop above has already cast every element to PropertyDescriptorDeveloper, so the
        // double cast here cannot fail for a list that got this far.
        return new PropertyDescriptors((Collection<PropertyDescriptorDeveloper>) (Collection<?>) list, e.getTranslationDataForEvidence(getRequestArgs()), e.getTagName(getRequestArgs()), e.getDbName(getRequestArgs()), this);
    }

    /**
     * @return Translation dictionary
     */
    @GET
    @Path(EvidenceResource.DICTIONARY_PATH)
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public DictionaryDescriptor getDictionary() throws WSBusinessException {
        // MapIterator.next returns each key, and each key is paired with its English translation
        // from the same dictionary.
        Dictionary dictionary = getEvidence().getDictionary(getRequestArgs());
        MapIterator iterator = dictionary.mapIterator();
        List<WordDescriptor> words = new ArrayList<>();
        while (iterator.hasNext()) {
            String cz = (String) iterator.next();
            words.add(new WordDescriptor(cz, dictionary.translateToEn(cz)));
        }
        return new DictionaryDescriptor(words);
    }

    /**
     * @return invisible property names
     */
    @GET
    @Path("/invisible")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public PropertyNames getInvisible() throws WSBusinessException {
        return getEvidence().getInvisiblePropertyNames(getRequestArgs());
    }

    /**
     * Wraps the visible property descriptions, whose detail level comes from the query, with the
     * locale and the security context.
     */
    @Path("/sencha")
    public EvidenceSencha getSencha(@Context Locale locale) throws WSBusinessException {
        return new EvidenceSencha(locale, this, describeProperties(), getSecurityContext());
    }

    /**
     * @return property descriptors tree for the export format
     */
    public PropertyDescriptorsTree describeExportedPropertiesDeep() throws WSBusinessException {
        // The export and import trees differ only in which evidence type tree the evidence
        // supplies; both go through buildPropertyDescriptorsTree.
        return buildPropertyDescriptorsTree(getEvidence().getEvidenceTypeExportTree(getRequestArgs()));
    }

    /**
     * @return property descriptors tree for the import format
     */
    public PropertyDescriptorsTree describeImportedPropertiesDeep() throws WSBusinessException {
        return buildPropertyDescriptorsTree(getEvidence().getEvidenceTypeImportTree(getRequestArgs()));
    }

    /**
     * Recursively turns an evidence type tree into descriptor nodes. Each node's properties come
     * from the resource mapped for that node's type, not from this resource. That way the resource
     * for each type describes its own properties, outdated aliases included.
     */
    private PropertyDescriptorsTree buildPropertyDescriptorsTree(EvidenceTypeTree evidenceTypeTree) throws WSBusinessException {
        LOG.debug("buildPropertyDescriptorsTree(evidenceTypeTree={})", evidenceTypeTree);
        EvidenceType rootEvidenceType = evidenceTypeTree.getRoot();
        List<EvidenceTypeTree> childEvidenceTypes = evidenceTypeTree.getChildren();
        EvidenceResource rootEvidenceResource = EvidenceResourceMapping.REAL.getEvidenceForType(this.getCompanyResource(), rootEvidenceType,
                getSecurityContext(), this.uriInfo);
        // API root properties
        PropertyDescriptors rootDescriptors = rootEvidenceResource.describeProperties(false, true);
        // API child properties (next level)
        List<PropertyDescriptorsTree> children = new ArrayList<>();
        for (EvidenceTypeTree childEvidenceTypeTree : childEvidenceTypes) {
            EvidenceType et = childEvidenceTypeTree.getRoot();
            // Children for which the company context has no EvidenceInfo are dropped together with
            // their whole subtree, so the schema lists only the evidences the company context
            // knows for this user.
            EvidenceInfo ei = this.getUserContext().getCompanyContext().getInfoForEvidence(this.getUserContext(), et);
            if (ei != null) {
                children.add(buildPropertyDescriptorsTree(childEvidenceTypeTree));
            }
        }
        return new PropertyDescriptorsTree(evidenceTypeTree.getIdentifier(), rootDescriptors, children);
    }

    public ReportDescriptors getReports() throws WSBusinessException {
        return getReports(null);
    }

    /**
     * @return reports of evidence
     */
    @Path(EvidenceResource.REPORTS_PATH)
    public ReportDescriptors getReports(@QueryParam("typTiskDoklK") String typTiskDoklK) throws WSBusinessException {
        // typTiskDoklK is passed unchanged to the evidence; the no-argument getReports passes
        // null.
        return new ReportDescriptors(this, getEvidence().getReports(getRequestArgs(), typTiskDoklK));
    }

    /**
     * Loads the evidence if needed. getSupportedFormats and the toolbar code use this answer to
     * decide on PDF output.
     */
    public boolean getHasReports() {
        E e = getEvidence();
        return e.getHasReports(getRequestArgs());
    }

    /**
     * The workflow license check for the company group is called before the evidence is loaded.
     * getHasWorkflows and getNamedFilters call the same check, while getIsWorkflowEnabled only
     * reads the flag.
     */
    @Path("/workflows")
    public WorkflowDescriptors getWorkflows() throws WSBusinessException {
        CsLicenseHelper.instance(getCompanyContext().getCompanyIdCsSkupina()).checkWorkflowAccess();
        E e = getEvidence();
        return new WorkflowDescriptors(this, e.getWorkflows(getRequestArgs()));
    }

    public boolean getHasWorkflows() {
        CsLicenseHelper.instance(getCompanyContext().getCompanyIdCsSkupina()).checkWorkflowAccess();
        E e = getEvidence();
        return e.getHasWorkflows(getRequestArgs());
    }

    public boolean getIsWorkflowEnabled() {
        return CsLicenseHelper.instance(getCompanyContext().getCompanyIdCsSkupina()).getWorkflowEnabled();
    }

    /**
     * @return named filters of evidence
     */
    @Path("/named-filters")
    public NamedFilters getNamedFilters() throws WSBusinessException {
        // Named filters also run the workflow license check before the evidence is asked for them.
        CsLicenseHelper.instance(getCompanyContext().getCompanyIdCsSkupina()).checkWorkflowAccess();
        E e = getEvidence();
        return new NamedFilters(this, e.getNamedFilters(getRequestArgs()));
    }

    /**
     * @return actions of evidence
     */
    @Path("/actions")
    public ActionDescriptors getActions() throws WSBusinessException {
        // Collection-level actions: no record instance is passed.
        return getActions(null);
    }

    /**
     * Fetches the actions for the given record, or for the list when instance is null. It removes
     * new, copy, edit and delete whenever the evidence prohibits them, working through the
     * iterator of the collection the evidence returned. The trimmed collection is what
     * ActionDescriptors wraps.
     */
    public ActionDescriptors getActions(Object instance) throws WSBusinessException {
        E e = this.getEvidence();
        Collection<ActionDescriptor> actions = e.getActions(getRequestArgs(), instance);
        Iterator<ActionDescriptor> it = actions.iterator();
        while (it.hasNext()) {
            ActionDescriptor action = it.next();
            if (this.getEv().newProhibited() && "new".equals(action.getActionId())) {
                it.remove();
            }
            if (this.getEv().copyProhibited() && "copy".equals(action.getActionId())) {
                it.remove();
            }
            if (this.getEv().editProhibited() && "edit".equals(action.getActionId())) {
                it.remove();
            }
            if (this.getEv().deleteProhibited() && "delete".equals(action.getActionId())) {
                it.remove();
            }
        }
        return new ActionDescriptors(this, actions);
    }

    /**
     * All filter groups of the evidence; the second argument of getFilterGroups is null here.
     */
    public List<? extends EvidenceFilterGroup> getFilterGroups() throws WSBusinessException {
        E e = this.getEvidence();
        return e.getFilterGroups(getRequestArgs(), null);
    }

    /**
     * Builds the full toolbar for the instance and returns the first entry whose action id equals
     * name ignoring case, or null when none does; name must not be null.
     */
    public ToolBarDescriptor getToolBar(String name, Object instance) throws WSBusinessException {
        ToolBarDescriptors desc = getToolBars(instance);
        for (ToolBarDescriptor toolBar : desc.getList()) {
            if (name.equalsIgnoreCase(toolBar.getActionId())) {
                return toolBar;
            }
        }
        return null;
    }

    @Path("/toolbars")
    public ToolBarDescriptors getToolBars() throws WSBusinessException {
        return getToolBars(null);
    }

    /**
     * Assembles web toolbar entries in a fixed order: ordinary actions, then export-format
     * entries, then entries flagged as services. Each entry's URL is a prefix plus a suffix. The
     * prefix is either the list URI with any filter segment or the record's detail URI.
     */
    public ToolBarDescriptors getToolBars(Object instance) throws WSBusinessException {
        List<ToolBarDescriptor> toolbars = new ArrayList<>();
        String urlPrefix = getToolbarUrlPrefix(instance);

        List<ToolBarDescriptor> services = new ArrayList<>();
        // Custom buttons are appended to the action list that getActions returned, so they go
        // through the same URL rules but not through the prohibition filter.
        Collection<ActionDescriptor> actionDescriptors = getActions(instance).getList();
        String companyUrl = myUriBuilder.fromPath("/c/{companyId}").buildFromEncoded(getCompanyId()).toString();
        Collection<ActionDescriptor> customButtons = getEv().getCustomButtons(getRequestArgs(), instance, myUriBuilder.getOriginalUri(), companyUrl);
        actionDescriptors.addAll(customButtons);

        for (ActionDescriptor action : actionDescriptors) {
            // Actions hidden in the web produce no entry at all.
            if (action.isHideInWeb()) {
                continue;
            }
            // set proper action prefix
            String prefixToUse = urlPrefix;
            String suffixToUse = "";
            // An action may pin its own prefix. LIST forces the plain list URI and drops any
            // filter segment; INSTANCE forces the detail URI and needs a WSIdable instance.
            if (ActionDescriptor.Prefix.LIST == action.getOwnPrefix()) {
                prefixToUse = getListURI().toString();
            } else if (ActionDescriptor.Prefix.INSTANCE == action.getOwnPrefix()) {
                prefixToUse = getDetailURI("" + ((WSIdable) instance).getId()).toString();
            }
            ActionDescriptorIsService isService = action.getIsService();
            // An action's own URL wins as suffix. Otherwise real actions get "/a/{id}", which the
            // /{id}/a/{action} endpoints handle, and other actions get ";{id}". For id "lock" that
            // gives "/a/lock" or ";lock".
            if (action.getOwnUrl() != null) {
                suffixToUse = action.getOwnUrl();
            } else {
                if (action.isRealAction) {
                    suffixToUse = "/a/" + action.getActionId();
                } else {
                    suffixToUse = ";" + action.getActionId();
                }
            }
            // Absolute URLs drop the prefix and one leading slash, so an own URL of "/x/y" ends up
            // as "x/y".
            if (action.isAbsoluteURL()) {
                prefixToUse = "";
                suffixToUse = StringUtils.removeStart(suffixToUse, "/");
            }
            suffixToUse = suffixToUse + action.getParamsAsQueryString();
            boolean isTabBar = false;
            // Entries with isService YES are kept aside, so they can be appended after the format
            // entries.
            ToolBarDescriptor descriptor = new ToolBarDescriptor(
                    action.getActionId(),
                    action.getActionName(),
                    action.getActionMakesSense(),
                    true,
                    null,
                    prefixToUse,
                    suffixToUse,
                    isTabBar).withIsService(isService);
            (isService == ActionDescriptorIsService.YES ? services : toolbars).add(descriptor);
        }

        // Formats come from the list set or the detail set, depending on whether an instance was
        // given; in this class both return getSupportedFormats.
        Collection<DataType> supportedFormats = (instance == null) ? getListSupportedFormats() : getDetailSupportedFormats();
        // export formats
        addToolbarItemsForOutputFormats(toolbars, supportedFormats, urlPrefix);
        // finally add services
        toolbars.addAll(services);

        return new ToolBarDescriptors(this, toolbars);
    }

    /**
     * Adapts a report toolbar URL. modifyLimitInUrl clamps or adds the limit parameter using the
     * report's getPredvybranyPocet, then "&report-name=" and the report id are appended when a
     * report is given. For "…/list.pdf?limit=500" and a report with "N", the limit stays 500 and
     * the URL gains "&report-name=" plus the id.
     */
    public String getUrlForReport(ReportDescriptor report, ToolBarDescriptor toolbar) {
        String url = toolbar.getUrl();
        String predvybranyPocet = report != null ? report.getPredvybranyPocet() : null;
        url = modifyLimitInUrl(url, predvybranyPocet, toolbar.isUrlHasQuery());
        if (report != null) {
            String reportName = "&report-name=" + report.getReportId();
            url += reportName;
        }
        return url;
    }

    /**
     * Returns url with a limit that fits the cap. A missing or unparsable limit becomes 20, and a
     * limit from 1 to the cap is kept. A value of 0 or one above the cap becomes the cap. With cap
     * 100, "limit=5000" and "limit=0" both become "limit=100", while "limit=50" stays.
     */
    private String modifyLimitInUrl(String url, String predvybranyPocet, boolean hasQuery) {
        Integer limitSoucasny = getLimitFromURL(url);
        Integer limitVychozi;
        if ("N".equals(predvybranyPocet)) {
            limitVychozi = PDF_LIMIT_N;
        } else {
            limitVychozi = PDF_LIMIT;
        }
        final Integer limit;
        if (limitSoucasny == null) {
            limit = 20;
        } else {
            limit = limitSoucasny > 0 && limitSoucasny <= limitVychozi ? limitSoucasny : limitVychozi;
        }
        // The URL is changed only when the limit changes. An existing limit is rewritten in place
        // by replaceAll, every occurrence included. A missing one is appended after "&" or "?",
        // depending on hasQuery.
        if (!limit.equals(limitSoucasny)) {
            if (limitSoucasny != null) {
                String replaceAll = LIMIT_REGEX;
                url = url.replaceAll(replaceAll, "limit=" + limit);
            } else {
                url += (hasQuery ? "&" : "?") + "limit=" + limit;
            }
        }
        return url;
    }

    /**
     * First limit value found anywhere in url. It is null for a null or empty url, when nothing
     * matches, or when the digits do not fit an int.
     */
    private Integer getLimitFromURL(String url) {
        if (url != null && !url.isEmpty()) {
            Pattern p = Pattern.compile(LIMIT_REGEX);
            Matcher m = p.matcher(url);
            if (m.find()) {
                return getIntegerFromString(m.group(1));
            }
            return null;
        }
        return null;
    }

    /**
     * Integer.parseInt with failure mapped to null. The caller only passes digit strings, so null
     * comes from values beyond the int range.
     */
    private Integer getIntegerFromString(String str) {
        Integer cislo = null;
        try {
            cislo = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            // cislo zustane null
        }
        return cislo;
    }

    /**
     * Adds download entries for the output formats. Each suffix is the format's file suffix
     * followed by the current raw query, so the download keeps the filter, order and paging of the
     * page it is offered on.
     */
    private void addToolbarItemsForOutputFormats(Collection<ToolBarDescriptor> toolbars, Collection<DataType> supportedFormats, String urlPrefix)
            throws WSBusinessException {
        String possibleFilter = "";
        String possibleQuery = "";
        boolean hasQuery = false;
        String query = this.uriInfo.getRequestUri().getRawQuery();
        if (query != null) {
            possibleQuery = "?" + query;
            hasQuery = true;
        }
        // PDF entries appear only when the evidence has reports, at least one report exists and
        // PDF is among the supported formats.
        if (this.getHasReports()) {
            Collection<ReportDescriptor> reports = getReports().getList();
            int reportsCount = reports != null ? reports.size() : 0;
            boolean hasPdf = reportsCount > 0 && supportedFormats != null && supportedFormats.contains(DataType.pdf);
            if (hasPdf) {
                String pdfPrefix = urlPrefix + possibleFilter;
                String pdfSuffix = DataType.pdf.getSuffix() + possibleQuery;
                // The direct PDF download gets its limit clamped to the default cap, or set to 20
                // when none is given; the report menu entry keeps the query as it is.
                String pdfSuffixForPdfNow = modifyLimitInUrl(pdfSuffix, null, hasQuery);
                toolbars.add(new ToolBarDescriptor("pdf-now", "PDF", ActionMakesSense.WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT, true, null, pdfPrefix,
                        pdfSuffixForPdfNow, false).withUrlHasQuery(true).withDownload(true));
                // The report-choice entry is added only for more than one report; with a single
                // report the direct download covers it.
                if (reportsCount > 1) {
                    toolbars.add(new ToolBarDescriptor("pdf", "Sestavy", ActionMakesSense.WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT, true, null, pdfPrefix, pdfSuffix,
                            false).withExtraCssClass("flexibee-reports-icon").withJavascriptOnly(true).withUrlHasQuery(hasQuery).withDownload(true)
                            .withIsService(ActionDescriptorIsService.ON_MOBILE));
                }
            }
        }
        // The ISDOC, vCard and iCalendar entries depend only on the supported formats, not on
        // reports. getSupportedFormats in this class returns none of them.
        boolean hasIsdoc = supportedFormats != null && supportedFormats.contains(DataType.isdocx);
        if (hasIsdoc) {
            String isdocPrefix = urlPrefix + possibleFilter;
            String isdocSuffix = DataType.isdocx.getSuffix() + possibleQuery;
            toolbars.add(new ToolBarDescriptor("isdoc", "ISDOC", ActionMakesSense.WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT, true, null, isdocPrefix, isdocSuffix, false)
                    .withUrlHasQuery(hasQuery).withDownload(true).withIsService(ActionDescriptorIsService.ON_MOBILE));
        }
        boolean hasVcard = supportedFormats != null && supportedFormats.contains(DataType.vcard);
        if (hasVcard) {
            String vcardPrefix = urlPrefix + possibleFilter;
            String vcardSuffix = DataType.vcard.getSuffix() + possibleQuery;
            toolbars.add(new ToolBarDescriptor("vcard", "vCard", ActionMakesSense.WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT, true, null, vcardPrefix, vcardSuffix, false)
                    .withUrlHasQuery(hasQuery).withDownload(true));
        }
        boolean hasIcal = supportedFormats != null && supportedFormats.contains(DataType.icalendar);
        if (hasIcal) {
            String vcardPrefix = urlPrefix + possibleFilter;
            String vcardSuffix = DataType.icalendar.getSuffix() + possibleQuery;
            toolbars.add(new ToolBarDescriptor("ical", "iCalendar", ActionMakesSense.WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT, true, null, vcardPrefix, vcardSuffix, false)
                    .withUrlHasQuery(hasQuery).withDownload(true));
        }
    }

    /**
     * Prefix for toolbar URLs. For a list it is the list URI plus the current filter segment, when
     * the last path segment is one. For a record it is the detail URI, which requires instance to
     * be WSIdable.
     */
    protected final String getToolbarUrlPrefix(Object instance) {
        if (instance == null) {
            String lastPathSegment = uriInfo.getPathSegments().get(uriInfo.getPathSegments().size() - 1).getPath();
            String possibleFilter = "";
            if (FILTER.matcher(lastPathSegment).matches()) {
                try {
                    // URLEncoder produces form encoding, turning spaces into "+", which are then
                    // replaced with "%20" so the segment stays valid in a path. "(a = 1)" becomes
                    // "/%28a%20%3D%201%29". UTF-8 is a charset every Java platform must support,
                    // so the catch is not reached in practice.
                    possibleFilter = "/" + URLEncoder.encode(lastPathSegment, "utf-8");
                    possibleFilter = possibleFilter.replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
            return getListURI().toString() + possibleFilter;
        } else {
            return getDetailURI("" + ((WSIdable) instance).getId()).toString();
        }
    }

    /**
     * Relations of the evidence without a parent record.
     */
    @Path("/relations")
    public RelationDescriptors getRelations() throws WSBusinessException {
        return getSubEvidences(null);
    }

    /**
     * @return if supports OpenSearch
     */
    public boolean getHasOpenSearch() {
        return true;
    }

    /**
     * @return OpenSearch description document
     */
    @GET
    @Path("/opensearch")
    @Produces({MediaType.APPLICATION_XML, "text/xml"})
    public Object getOpenSearch(@Context UriInfo ui) throws WSBusinessException {
        // Rendered through the "/evidence/opensearch" view with this resource as model. The entity
        // type is set to the OpenSearch description media type rather than to the XML types
        // declared in Produces.
        return Response.ok().type("application/opensearchdescription+xml").entity(new Viewable("/evidence/opensearch", this)).build();
    }

    /**
     * One relation per sub-evidence of parent, which is null for the list. The URL part is the
     * sub-evidence's collection name, or else its evidence type name, or else its display name
     * when the type is null.
     */
    public RelationDescriptors getSubEvidences(Object parent) throws WSBusinessException {
        E e = this.getEvidence();
        Collection<Evidence> subEvidences = e.getSubEvidences(getRequestArgs(), parent);
        Collection<RelationDescriptor> relations = new ArrayList<>();
        for (Evidence evidence : subEvidences) {
            EvidenceType evidenceType = evidence.getEvidenceType();
            String name = evidence.getName(getRequestArgs());
            String subEvidenceCollection = evidence.getSubEvidenceCollectionName();
            String url = subEvidenceCollection != null ? subEvidenceCollection : (evidenceType != null ? evidenceType.name() : name);
            relations.add(new RelationDescriptor(evidenceType, name, ApiHelper.getRelationUrl(evidenceType, url)));
        }
        return new RelationDescriptors(relations, this);
    }

    public RelationDescriptors getSubEvidencesByName(Object parent, List<String> names) throws WSBusinessException {
        // Loads the evidence first, so a missing one fails with 404 before any name is tried.
        // Names that resolve to no sub-evidence are skipped.
        this.getEvidence();
        Collection<RelationDescriptor> relations = new ArrayList<>();
        for (String name : names) {
            RelationDescriptor rel = getSubEvidence(parent, name);
            if (rel != null) {
                relations.add(rel);
            }
        }
        return new RelationDescriptors(relations, this);
    }

    public RelationDescriptor getSubEvidence(Object parent, String name) throws WSBusinessException {
        // Resolves one sub-evidence by name and builds its relation, or returns null when the
        // evidence has none of that name. The URL part falls back from the collection name to the
        // type name and then to the requested name.
        LOG.debug("getSubEvidence(parent={}, name={})", parent, name);
        E e = this.getEvidence();
        SubEvidenceParams sep = new SubEvidenceParams(parent, e.getFormId(), name, null);
        Evidence subEvidence = e.getSubEvidence(getRequestArgs(), sep);
        if (subEvidence == null) {
            return null;
        } else {
            String subEvidenceConllection = subEvidence.getSubEvidenceCollectionName();
            String subEvidenceName = subEvidence.getName(getRequestArgs());
            // The name and the evidence type used here belong to the sub-evidence.
            EvidenceType subType = subEvidence.getEvidenceType();
            String url = subEvidenceConllection == null ? (subType == null ? name : subType.name()) : subEvidenceConllection;
            return new RelationDescriptor(subType, subEvidenceName, ApiHelper.getRelationUrl(subType, url));
        }
    }

    /**
     * Puts the three identifier patterns into a template model under idPattern, extIdPattern and
     * moreIdsPattern; getXmlSchema uses this model for the XSD views.
     */
    static void putRegexpsForSchemaToMap(Map<String, Object> map) {
        map.put("idPattern", ID_PATTERN);
        map.put("extIdPattern", XML_EXT_ID_PATTERN.replaceAll("\\[\\^/\\]\\+", ".+"));
        map.put("moreIdsPattern", moreIdsPattern(XML_EXT_ID_PATTERN).replaceAll("\\[\\^/\\]\\+", "[^\\\\]]+"));
    }

    /**
     * One or more bracketed ids, each numeric or matching extIdPattern. With the request
     * alternatives, "[12][code:A]" matches as a whole.
     */
    private static String moreIdsPattern(String extIdPattern) {
        return "(\\[(([0-9]+)|" + extIdPattern + ")\\])+";
    }

    /**
     * Renders the schema view with the descriptor tree, the import flag and the id patterns as its
     * model.
     */
    private Response getXmlSchema(PropertyDescriptorsTree props, boolean isForImport) {
        Map<String, Object> model = new HashMap<>();
        model.put("props", props);
        model.put("isForImport", isForImport);
        putRegexpsForSchemaToMap(model);
        return Response.ok().entity(new Viewable("/cz/talretro/net/server/services/data/PropertyDescriptors/schema", model)).build();
    }

    /**
     * @return XML Schema Definition for XML export format
     */
    @GET
    @Path("/schema-export")
    @Produces("text/xsd")
    public Response getExportXmlSchema() throws WSBusinessException {
        return getXmlSchema(describeExportedPropertiesDeep(), false);
    }

    /**
     * @return XML Schema Definition for XML import format
     */
    @GET
    @Path("/schema-import")
    @Produces("text/xsd")
    public Response getImportXmlSchema() throws WSBusinessException {
        return getXmlSchema(describeImportedPropertiesDeep(), true);
    }

    /**
     * Inicializuje business logiku z requestu a vrati objekt identifikovany parametrem.
     *
     * @return nalezeny objekt, pripadne {@link PermanentlyMoved}
     */
    protected Object getInstanceObject(String param, Request request, UriInfo uriInfo, final boolean noRedirect) throws WSBusinessException {
        // Runs the business logic hook first, then lets the evidence resolve param into a record
        // id. A PermanentlyMoved result is returned as is, so callers can redirect. The record is
        // then loaded as an object. A null id or a missing record raises NotFoundException, whose
        // message quotes param and, when known, the id, for example "code:A (42)".
        initBLFromParams(request, uriInfo);
        Object parentId = getEvidence().getInstanceObjectId(param, request, uriInfo, noRedirect, getRequestArgs());
        E e = getEvidence();
        Object parent = null;
        if (parentId != null) {
            if (parentId instanceof PermanentlyMoved) {
                return parentId;
            }
            // The id's string form is parsed with Long.valueOf, so the evidence must return a
            // numeric id here.
            parent = e.getItem(getRequestArgs(), Long.valueOf(parentId.toString()), DataType.object, new ParametersHolder());
        }
        if (parent == null) {
            String identifier = param;
            if (parentId != null) {
                identifier += " (" + parentId + ")";
            }
            throw new NotFoundException("Can't find record identified by " + identifier);
        } else {
            return parent;
        }
    }

    /**
     * Handles /{id}/{subEvidence}. A name starting with "$", such as "$sum", goes to summary
     * handling instead. Otherwise the parent record is resolved without redirect, and the
     * sub-evidence name is cleaned and looked up. A resource for the sub-evidence's type then
     * takes over with depth 1, which moves handle's segment offset past the id and the
     * sub-evidence name.
     */
    @Path("/{id}/{subEvidence}")
    public Object getSubEvidence(@Context UriInfo uriInfo, @Context Request request, @PathParam("id") String param,
            @PathParam("subEvidence") String subEvidenceId, @Context HttpServletRequest httpRequest, @Context final HttpServletResponse response,
            @Context HttpHeaders httpHeaders, @Context final HttpParams httpParams, @Context final Formats formats) throws WSBusinessException {
        LOG.debug("getSubEvidence(uriInfo, request, param={}, subEvidenceId={}, httpRequest, response, httpHeaders, httpParams, formats={})", param,
                subEvidenceId, formats);
        E e = this.getEvidence();
        if (subEvidenceId == null || subEvidenceId.isEmpty()) {
            throw new NotFoundException("Subevidence name can't be empty");
        }
        if (subEvidenceId.startsWith("$")) {
            return getSummaryActions(subEvidenceId, request, param, httpRequest, response, httpHeaders, httpParams);
        }
        Object parent = getInstanceObject(param, request, uriInfo, true);
        if (parent != null && parent instanceof PermanentlyMoved) {
            return parent;
        }
        // Any "@filter" suffix is removed and the path name translated before lookup. The child's
        // handle reads the filter again from the raw path segment.
        subEvidenceId = ApiHelper.stripNamedFilter(subEvidenceId);
        subEvidenceId = ApiHelper.translateSubEvidencePath(subEvidenceId);
        SubEvidenceParams subEvidenceParams = createSubEvidenceParams(parent, e.getFormId(), subEvidenceId);
        Evidence subE = e.getSubEvidence(getRequestArgs(), subEvidenceParams);
        if (subE == null) {
            return null;
        }
        EvidenceResource subEvidence = EvidenceResourceMapping.REAL.getEvidenceForType(this.companyResource, subE.getEvidenceType(), getSecurityContext(),
                uriInfo);
        // Assigning the field directly makes the child use this sub-evidence instance instead of
        // looking one up by type and name.
        subEvidence.evidence = subE;
        return subEvidence.handle(1, uriInfo, request, httpRequest, response, httpHeaders, httpParams);
    }

    /**
     * Overridable point for building sub-evidence parameters; the base version sets the last
     * argument to null.
     */
    protected SubEvidenceParams createSubEvidenceParams(Object parent, int formId, String subEvidenceId) throws WSBusinessException {
        return new SubEvidenceParams(parent, formId, subEvidenceId, null);
    }

    @Path("/{id}/workflows")
    public WorkflowDescriptors getWorkflows(@Context UriInfo ui, @Context Request request, @PathParam("id") String id) throws WSBusinessException {
        CsLicenseHelper.instance(getCompanyContext().getCompanyIdCsSkupina()).checkWorkflowAccess();
        E e = this.getEvidence();
        return new WorkflowDescriptors(this, e.getWorkflows(getRequestArgs()));
    }

    /**
     * @return Response entity is null
     */
    @Path("/{id}/workflows/{processId}/start")
    @PUT
    public Object startWorkflow(@Context UriInfo ui, @Context final Request request, @PathParam("id") String param, @PathParam("processId") String processId,
            @Context final HttpServletRequest httpRequest) throws WSBusinessException {
        // The license check comes first, then the record is resolved, with PermanentlyMoved
        // returned as is. The first value of each request parameter becomes a workflow variable.
        // The response is 200 with no entity.
        LOG.debug("startWorkflow(ui, request, id={}, processId={}, httpRequest)", param, processId);
        CsLicenseHelper.instance(getCompanyContext().getCompanyIdCsSkupina()).checkWorkflowAccess();
        Object instance = getInstanceObject(param, request, uriInfo, false);
        if (instance != null && instance instanceof PermanentlyMoved) {
            return instance;
        }
        E e = this.getEvidence();
        Map<String, Object> variables = getVariables(httpRequest);
        e.startWorkflow(getRequestArgs(), instance, processId, variables);
        return Response.ok().build();
    }

    /**
     * POST form with the same behaviour as the PUT form.
     */
    @Path("/{id}/workflows/{processId}/start")
    @POST
    public Object startWorkflow2(@Context UriInfo ui, @Context final Request request, @PathParam("id") String param, @PathParam("processId") String processId,
            @Context final HttpServletRequest httpRequest) throws WSBusinessException {
        return startWorkflow(ui, request, param, processId, httpRequest);
    }

    @Path("/{id}/workflow-signal/{signalId}")
    @PUT
    public Object triggerSignal(@Context UriInfo ui, @Context final Request request, @PathParam("id") String param, @PathParam("signalId") String signalId,
            @Context final HttpServletRequest httpRequest) throws WSBusinessException {
        // Same steps as startWorkflow, but sends signalId to the record's workflow.
        LOG.debug("triggerSignal(ui, request, id={}, signalId={}, httpRequest)", param, signalId);
        CsLicenseHelper.instance(getCompanyContext().getCompanyIdCsSkupina()).checkWorkflowAccess();
        Object instance = getInstanceObject(param, request, uriInfo, false);
        if (instance != null && instance instanceof PermanentlyMoved) {
            return instance;
        }
        E e = this.getEvidence();
        Map<String, Object> variables = getVariables(httpRequest);
        e.workflowSignal(getRequestArgs(), instance, signalId, variables);
        return Response.ok().build();
    }

    /**
     * POST form with the same behaviour as the PUT form.
     */
    @Path("/{id}/workflow-signal/{signalId}")
    @POST
    public Object triggerSignal2(@Context UriInfo ui, @Context final Request request, @PathParam("id") String param, @PathParam("signalId") String signalId,
            @Context final HttpServletRequest httpRequest) throws WSBusinessException {
        return triggerSignal(ui, request, param, signalId, httpRequest);
    }

    @Path("/{id}/workflow-message/{messageId}")
    @PUT
    public Object triggerMessage(@Context UriInfo ui, @Context final Request request, @PathParam("id") String param, @PathParam("messageId") String messageId,
            @Context final HttpServletRequest httpRequest) throws WSBusinessException {
        // Same steps as startWorkflow, but sends messageId to the record's workflow.
        LOG.debug("triggerMessage(ui, request, id={}, messageId={}, httpRequest)", param, messageId);
        CsLicenseHelper.instance(getCompanyContext().getCompanyIdCsSkupina()).checkWorkflowAccess();
        Object instance = getInstanceObject(param, request, uriInfo, false);
        if (instance != null && instance instanceof PermanentlyMoved) {
            return instance;
        }
        E e = this.getEvidence();
        Map<String, Object> variables = getVariables(httpRequest);
        e.workflowMessage(getRequestArgs(), instance, messageId, variables);
        return Response.ok().build();
    }

    /**
     * POST form with the same behaviour as the PUT form.
     */
    @Path("/{id}/workflow-message/{messageId}")
    @POST
    public Object triggerMessage2(@Context UriInfo ui, @Context final Request request, @PathParam("id") String param, @PathParam("messageId") String messageId,
            @Context final HttpServletRequest httpRequest) throws WSBusinessException {
        return triggerMessage(ui, request, param, messageId, httpRequest);
    }

    @GET
    @Path("/{id}/a/{action}")
    @Produces(MediaType.TEXT_HTML)
    public Object getActionHtml(@Context UriInfo ui, @Context final Request request, @PathParam("id") String param, @PathParam("action") String actionName,
            @Context final HttpServletRequest httpRequest, @Context final HttpServletResponse httpResponse, @Context HttpHeaders httpHeaders,
            @Context final HttpParams httpParams) throws WSBusinessException {
        // Resolves the record, then looks the action id up among the actions offered for that
        // record. A prohibited or unknown action therefore ends in a WSBusinessException carrying
        // the localized actionNotExist message. On success the "/evidence/action" view renders an
        // ActionDetail for param together with the action id.
        LOG.debug("getActionHtml(ui, request, id={}, actionName={}, httpRequest, httpResponse, httpHeaders, httpParams)", param, actionName);
        if (actionName == null || actionName.isEmpty()) {
            throw new NotFoundException("action name can't be empty");
        }
        Object instance = getInstanceObject(param, request, uriInfo, false);
        if (instance != null && instance instanceof PermanentlyMoved) {
            return instance;
        }
        ActionDescriptor foundAction = null;
        ActionDescriptors actions = getActions(instance);
        for (ActionDescriptor action : actions.getList()) {
            if (actionName.equals(action.getActionId())) {
                foundAction = action;
                break;
            }
        }
        if (foundAction == null) {
            String error = getEvidence().getBundleAccesor(getUserContext().getLangCode()).getMessage("actionNotExist", "Akce %p neexistuje.");
            throw new WSBusinessException(error);
        }
        Map<String, Object> model = newFmModel();
        ActionDetail it;
        it = new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, httpResponse, httpHeaders, httpParams, param.toString());
        model.put("it", it);
        model.put("actionId", foundAction.getActionId());
        return Response.ok().entity(new Viewable("/evidence/action", model)).build();
    }

    @POST
    @Path("/{id}/a/{action}")
    @Produces(MediaType.TEXT_HTML)
    public Object getActionHtmlPost(@Context UriInfo uriInfo, @Context final Request request, @PathParam("id") String param,
            @PathParam("action") String actionName, @Context final HttpServletResponse response, @Context HttpHeaders httpHeaders) throws WSBusinessException {
        // Runs the action the way the PUT variant does, discards its result and answers 303 See
        // Other to the record's detail URI, so an HTML form post ends on the detail page.
        getAction(uriInfo, request, param, actionName, response);
        return Response.seeOther(getDetailURI(param)).build();
    }

    @POST
    @Path("/{id}/a/{action}")
    public Object getActionPost(@Context UriInfo uriInfo, @Context final Request request, @PathParam("id") String param, @PathParam("action") String actionName,
            @Context final HttpServletResponse response) throws WSBusinessException {
        // A non-HTML POST returns the action result directly.
        return getAction(uriInfo, request, param, actionName, response);
    }

    @PUT
    @Path("/{id}/a/{action}")
    public Object getAction(@Context UriInfo uriInfo, @Context final Request request, @PathParam("id") String param, @PathParam("action") String actionName,
            @Context final HttpServletResponse response) throws WSBusinessException {
        LOG.debug("getAction(uriInfo, request, param={}, actionName={}, response)", param, actionName);
        // An empty action name gives 404. After resolving the record, the evidence processes the
        // named action on the numeric id with XML as the output type.
        E e = this.getEvidence();
        if (actionName == null || actionName.isEmpty()) {
            throw new NotFoundException("action name can't be empty");
        }
        Object parent = getInstanceObject(param, request, uriInfo, false);
        if (parent instanceof PermanentlyMoved) {
            return parent;
        }
        // The action runs on the record id resolved from the path parameter, so prefixed
        // identifiers work too. The lookup above guards against missing records and redirects.
        Object parentId = e.getInstanceObjectId(param, request, uriInfo, false, getRequestArgs());
        return e.processAction(getRequestArgs(), actionName, Long.valueOf(parentId.toString()), DataType.xml);
    }

    @Path("/{id}/relations")
    public Object getRelations(@PathParam("id") String param, @Context Request request) throws WSBusinessException {
        // Relations of one record; PermanentlyMoved is passed through.
        Object parent = getInstanceObject(param, request, uriInfo, false);
        if (parent instanceof PermanentlyMoved) {
            return parent;
        }
        return getSubEvidences(parent);
    }

    /**
     * Handles the /{id} path, delegates to {@link #listInternal}.
     */
    @Path("/{id}")
    public Object list(@Context UriInfo ui, @Context Request request, @PathParam("id") String param, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams)
            throws WSBusinessException {
        // Passes along the filter name stored by the last handle call on this instance.
        return listInternal(ui, request, this.filterName, param, httpRequest, response, httpHeaders, httpParams);
    }

    /**
     * @see #list(UriInfo, Request, String, HttpServletRequest, HttpServletResponse, HttpHeaders, HttpParams)
     */
    public Object listInternal(UriInfo ui, Request request, String filterName, String param, final HttpServletRequest httpRequest,
            final HttpServletResponse response, final HttpHeaders httpHeaders, final HttpParams httpParams) throws WSBusinessException {
        // Three outcomes. A param that resolves to a record id gives an ActionDetail for it. A
        // param starting with "$" goes to summary handling. Anything else is a list request, where
        // param must be empty or a parenthesised filter.
        LOG.debug("listInternal(ui, request, filterName={}, param={}, httpRequest, response, httpHeaders, httpParams)", filterName, param);
        initBLFromParams(request, uriInfo);
        Object parentId = getEvidence().getInstanceObjectId(param, request, ui, false, getRequestArgs());
        LOG.trace("parentId={}", parentId);
        // A redirect marker from the evidence is returned unchanged, so the client is sent to the
        // new location.
        if (parentId instanceof PermanentlyMoved) {
            return parentId;
        }
        if (parentId != null) {
            return new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, response, httpHeaders, httpParams, parentId.toString())
            .setCanUseSupportedFormatsFromEvidenceResource();
        } else if (param.startsWith("$")) {
            return getSummaryActions(param, request, "", httpRequest, response, httpHeaders, httpParams);
        } else {
            ListParameters lp = new ListParameters();
            if (filterName != null && !filterName.isEmpty()) {
                lp.setNamedFilter(filterName);
            }
            // LIMIT a START
            String limitParam = ui.getQueryParameters().getFirst("limit");
            String startParam = ui.getQueryParameters().getFirst("start");
            String sParam = ui.getQueryParameters().getFirst("s");
            String pParam = ui.getQueryParameters().getFirst("p");
            final Long limit = ActionTool.getLimit(startParam, limitParam, sParam, pParam);
            final Long start = ActionTool.getStart(startParam, limitParam, sParam, pParam);

            // FILTRY
            if (param != null && !param.isEmpty()) {
                Matcher m = FILTER.matcher(param);
                // A non-empty param that is neither an id nor a filter ends in 404 for the request
                // URI. For "(a='x')" the filter rules become "a='x'".
                if (!m.matches()) {
                    throw new NotFoundException(uriInfo.getRequestUri());
                }
                lp.setFilterRules(m.group(1));
            }
            Dictionary dictionary = getEvidence().getDictionary(getRequestArgs());
            // The parameter name is translated through the evidence dictionary before it is read,
            // so the query must use the translated name.
            Boolean filtrovatPlatnost = WSUtils.parseBoolean(ui.getQueryParameters().getFirst(ApiHelper.translateToEn("filtrovat-platnost", dictionary)));
            lp.setFiltrovatPlatnost(filtrovatPlatnost);
            // q carries the full-text query, and the "filter" query map becomes the quick filter.
            lp.setFullTextQuery(ui.getQueryParameters().getFirst("q"));
            lp.setQuickFilter(ActionTool.getMap(uriInfo, "filter"));
            // Sorting
            List<String> orders = ui.getQueryParameters().get("order");
            List<String> sorts = ui.getQueryParameters().get("sort");
            List<String> dirs = ui.getQueryParameters().get("dir");
            lp.setOrder(ActionTool.getOrder(orders, sorts, dirs));
            // No-Order
            ActionTool.getOptionalBoolean(ui, "no-order").ifPresent(lp::setNoOrder);
            // RESPONSE
            RestActionHelper list = new ActionList(this, getSecurityContext(), ui, request, httpRequest, response, httpHeaders, httpParams, lp, limit, start)
            .setCanUseSupportedFormatsFromEvidenceResource();
            // Overrides can add or change list parameters here before the ActionList writes the
            // response.
            updateParameters(list.getParameterHolder(), uriInfo);
            return list;
        }
    }

    /**
     * Metoda umoznuje pridat popr upravit parametry, se kterymi bude list zavolan.
     */
    public void updateParameters(final ParametersHolder ph, final UriInfo uriInfo) throws WSBusinessException {
        // The base version only logs; overrides receive the parameter holder the list will use.
        LOG.debug("updateParameters(ph={}, uriInfo); instance: {}", ph, this);
    }

    /**
     * Prednastavi objekt business logiky EvidenceResource pro aktualni request.
     */
    protected void initBLFromParams(Request request, UriInfo uriInfo) throws WSBusinessException {
    }

    /**
     * Query without an action name, used by the PUT and JSON variants.
     */
    private Response queryGet(final InputStream data, UriInfo ui, Request request, HttpServletRequest httpRequest, HttpServletResponse response,
            HttpHeaders httpHeaders, HttpParams httpParams) throws WSBusinessException {
        return (Response) queryGet(data, ui, request, httpRequest, response, httpHeaders, httpParams, null);
    }

    /**
     * @param data
     *            XML element {@link QueryInfo}
     */
    @POST
    @Path("/query")
    @Consumes({MediaType.APPLICATION_XML, "text/xml"})
    public Object queryGet(final InputStream data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams, final String actionName)
                    throws WSBusinessException {
        // Parses the XML body into QueryInfo and builds an ActionList from it, as listInternal
        // does from the URL query. It returns the list response, or for actionName "$sum" a
        // summary response in an acceptable media type.
        LOG.trace("queryGet(data, ui, request, httpRequest, response, httpHeaders, httpParams)");
        initBLFromParams(request, uriInfo);
        QueryInfo qi;
        // Data
        try {
            Element queryElement = WSXMLLoader.getDOM(data, true).getDocumentElement();
            qi = (QueryInfo) WSXMLLoader.unmarshal(queryElement, QueryInfo.class);
            // An empty result is reported with the localized queryParamMissing message; XML and
            // JAXB errors are wrapped into WSBusinessException with their message.
            if (qi == null) {
                String error = getEvidence().getBundleAccesor(getUserContext().getLangCode()).getMessage("queryParamMissing",
                        "Resource potřebuje query parametry v datové části.");
                throw new WSBusinessException(error);
            }
            LOG.info("Resource {} called with params: {}", QUERY_PATH, qi.nonNullsToString());
        } catch (WSXMLUncorrectException | JAXBException e) {
            throw new WSBusinessException(e.getMessage(), e);
        }
        // Start and limit
        final Long limit = ActionTool.getLimit(qi.getStart(), qi.getLimit(), qi.getS(), qi.getP());
        final Long start = ActionTool.getStart(qi.getStart(), qi.getLimit(), qi.getS(), qi.getP());
        ActionList actionList = new ActionList(this, getSecurityContext(), ui, request, httpRequest, response, httpHeaders, httpParams, new ListParameters(),
                limit, start);
        actionList.setCanUseSupportedFormatsFromEvidenceResource();
        // Filtr
        ParametersHolder parameterHolder = actionList.getParameterHolder();
        // The list parameters are fetched back from the holder and filled from the body's filter,
        // order, no-order and validity settings.
        ListParameters listParams = (ListParameters) parameterHolder.getParameter(ListParameters.class);
        listParams.setFilterRules(qi.getFilter());
        listParams.setOrder(ActionTool.getOrder(qi.getOrder(), qi.getSort(), qi.getDir()));
        Optional.ofNullable(qi.getNoOrder()).ifPresent(listParams::setNoOrder);
        listParams.setFiltrovatPlatnost(qi.getFiltrovatPlatnost());
        // Detail
        XmlParameters xmlParams;
        // Detail parameters are added before XmlParameters are read, and initByMode runs before
        // the optional flags below, so flags given in the query are applied last.
        parameterHolder.addParameter(ActionTool.createDetailParameters(qi.getDetail(), qi.getRelations(), qi.getOnlyExtIds(), qi.getCodeAsId(), qi.getMode()));
        xmlParams = (XmlParameters) parameterHolder.getParameter(XmlParameters.class);
        xmlParams.initByMode(((DetailParameters) parameterHolder.getParameter(DetailParameters.class)).getMode());
        xmlParams.setIncludes(ActionTool.updateIncludes(qi.getIncludes()));

        // Other-Params
        Optional.ofNullable(qi.getAsGui()).ifPresent(xmlParams::setAsGui);
        Optional.ofNullable(qi.getAccessAttribs()).ifPresent(xmlParams::setAccessAttribs);
        Optional.ofNullable(qi.getAddRowCount()).ifPresent(xmlParams::setAddRowCount);
        Optional.ofNullable(qi.getNoExtIds()).ifPresent(xmlParams::setNoExtIds);
        Optional.ofNullable(qi.getUseInternalId()).ifPresent(xmlParams::setUseInternalIds);
        Optional.ofNullable(qi.getNoComments()).ifPresent(xmlParams::setNoComments);
        Optional.ofNullable(qi.getSource()).ifPresent(xmlParams::setSource);

        // RESPONSE
        // -- $SUM --
        if ("$sum".equalsIgnoreCase(actionName)) {
            queryInfoToHttpParams(qi, httpParams);
            Object summaryActions = getSummaryActions(actionName, request, "", httpRequest, response, httpHeaders, httpParams, actionList);
            if (summaryActions instanceof SumResource) {
                return ((SumResource) summaryActions).getResponseForMediaType(httpHeaders.getAcceptableMediaTypes());
            } else {
                return null;
            }
        } else {
            return actionList.handle(request);
        }
    }

    /**
     * Copies sum settings from the query body into HTTP parameters under their URL names. Order
     * values are added one by one and include-balances as its string form; absent values are
     * skipped.
     */
    private void queryInfoToHttpParams(QueryInfo qi, @Context HttpParams httpParams) {
        if (qi.getFields() != null) {
            httpParams.add("fields", qi.getFields());
        }
        if (qi.getGroupBy() != null) {
            httpParams.add("group-by", qi.getGroupBy());
        }
        if (qi.getOrder() != null) {
            for (String order : qi.getOrder()) {
                httpParams.add("order", order);
            }
        }
        if (qi.getPeriod() != null) {
            httpParams.add("period", qi.getPeriod());
        }
        if (qi.getExpression() != null) {
            httpParams.add("expression", qi.getExpression());
        }
        if (qi.getIncludeBalances() != null) {
            httpParams.add("include-balances", qi.getIncludeBalances().toString());
        }

    }

    /**
     * PUT form of the XML query. The actionName variants below pass the action name from the path,
     * and the JSON variants convert the body to an XML stream first, so every form ends in
     * queryGet.
     */
    @PUT
    @Path("/query")
    @Consumes({MediaType.APPLICATION_XML, "text/xml"})
    public Response queryGetPut(final InputStream data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams)
                    throws WSBusinessException {
        return queryGet(data, ui, request, httpRequest, response, httpHeaders, httpParams);
    }

    @POST
    @Path("/query/{actionName}")
    @Consumes({MediaType.APPLICATION_XML, "text/xml"})
    public Object queryGetAction(final InputStream data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams,
            @PathParam("actionName") String actionName) throws WSBusinessException {
        return queryGet(data, ui, request, httpRequest, response, httpHeaders, httpParams, actionName);
    }

    @PUT
    @Path("/query/{actionName}")
    @Consumes({MediaType.APPLICATION_XML, "text/xml"})
    public Object queryGetActionPut(final InputStream data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams,
            @PathParam("actionName") String actionName) throws WSBusinessException {
        return queryGet(data, ui, request, httpRequest, response, httpHeaders, httpParams, actionName);
    }

    /**
     * JSON bodies are converted to XML by WSFromJSON and then processed as XML queries.
     */
    @POST
    @Path("/query")
    @Consumes({MediaType.APPLICATION_JSON, "text/javascript"})
    public Response queryGetJson(byte[] data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams)
            throws WSBusinessException {
        return queryGet(WSFromJSON.fromJsonToXmlStream(data), ui, request, httpRequest, response, httpHeaders, httpParams);
    }

    @PUT
    @Path("/query")
    @Consumes({MediaType.APPLICATION_JSON, "text/javascript"})
    public Response queryGetJsonPut(byte[] data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams)
                    throws WSBusinessException {
        return queryGet(WSFromJSON.fromJsonToXmlStream(data), ui, request, httpRequest, response, httpHeaders, httpParams);
    }

    @POST
    @Path("/query/{actionName}")
    @Consumes({MediaType.APPLICATION_JSON, "text/javascript"})
    public Object queryGetActionJson(byte[] data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams,
            @PathParam("actionName") String actionName) throws WSBusinessException {
        return queryGetAction(WSFromJSON.fromJsonToXmlStream(data), ui, request, httpRequest, response, httpHeaders, httpParams, actionName);
    }

    @PUT
    @Path("/query/{actionName}")
    @Consumes({MediaType.APPLICATION_JSON, "text/javascript"})
    public Object queryGetActionJsonPut(byte[] data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams,
            @PathParam("actionName") String actionName) throws WSBusinessException {
        return queryGetAction(WSFromJSON.fromJsonToXmlStream(data), ui, request, httpRequest, response, httpHeaders, httpParams, actionName);
    }

    /**
     * @param data
     *            XML element {@link QueryInfo}
     */
    @POST
    @Path("/get")
    @Consumes({MediaType.APPLICATION_XML, "text/xml"})
    public Response multiGet(final InputStream data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams)
                    throws WSBusinessException {
        // Multi-record fetch: an ActionList with empty list parameters, no limit and start 0 hands
        // the body to handleMultiGet after the updateParameters hook has run.
        LOG.trace("multiGet(data, ui, request, httpRequest, response, httpHeaders, httpParams)");
        initBLFromParams(request, uriInfo);
        ActionList actionList = new ActionList(this, getSecurityContext(), ui, request, httpRequest, response, httpHeaders, httpParams, new ListParameters(),
                null, 0L);
        actionList.setCanUseSupportedFormatsFromEvidenceResource();
        updateParameters(actionList.getParameterHolder(), uriInfo);
        return actionList.handleMultiGet(data, request);
    }

    /**
     * The PUT and JSON forms delegate to multiGet, the JSON forms after converting the body to
     * XML.
     */
    @PUT
    @Path("/get")
    @Consumes({MediaType.APPLICATION_XML, "text/xml"})
    public Response multiGetPut(final InputStream data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams)
                    throws WSBusinessException {
        return multiGet(data, ui, request, httpRequest, response, httpHeaders, httpParams);
    }

    @POST
    @Path("/get")
    @Consumes({MediaType.APPLICATION_JSON, "text/javascript"})
    public Response multiGetJson(byte[] data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams)
                    throws WSBusinessException {
        return multiGet(WSFromJSON.fromJsonToXmlStream(data), ui, request, httpRequest, response, httpHeaders, httpParams);
    }

    @PUT
    @Path("/get")
    @Consumes({MediaType.APPLICATION_JSON, "text/javascript"})
    public Response multiGetPutJson(byte[] data, @Context UriInfo ui, @Context final Request request, @Context final HttpServletRequest httpRequest,
            @Context final HttpServletResponse response, @Context final HttpHeaders httpHeaders, @Context final HttpParams httpParams)
                    throws WSBusinessException {
        return multiGet(WSFromJSON.fromJsonToXmlStream(data), ui, request, httpRequest, response, httpHeaders, httpParams);
    }

    /**
     * True only for evidence types listed in TOOLBAR_ALLOWED.
     */
    public boolean getAllowToolbar() {
        return TOOLBAR_ALLOWED.contains(this.evidenceType);
    }

    /**
     * Extra web form parameters: the three password fields for the user evidence when password
     * change is enabled, otherwise an empty immutable list.
     */
    public Collection<String> getAdditionalParamsForWeb() {
        if (EvidenceType.UZIVATELE.equals(this.evidenceType) && EnabledAuthAbilities.changePassword()) {
            return Arrays.asList("oldPassword", "password", "passwordAgain");
        }
        return Collections.emptyList();
    }

    /**
     * @return exporter for this evidence
     */
    public Object getExporter() throws WSBusinessException {
        // Exporter object the evidence provides for the current request.
        E e = getEvidence();
        return e.getExporter(getRequestArgs());
    }

    /**
     * Summary without a prepared list; the list is then built from the URL.
     */
    public Object getSummaryActions(String actionName, Request request, String param, HttpServletRequest httpRequest, HttpServletResponse response,
            HttpHeaders httpHeaders, HttpParams httpParams) throws WSBusinessException {
        return getSummaryActions(actionName, request, param, httpRequest, response, httpHeaders, httpParams, null);
    }

    /**
     * Handles only "$sum", in any letter case, on an evidence implementing SumaceEvidence; any
     * other name or evidence gives null. Without fields, group-by and expression, a plain
     * SumResource is returned when it supports that case, else null. With any of them, the
     * parameters are parsed, checked and wrapped in a GroupedSumResource.
     */
    public Object getSummaryActions(String actionName, Request request, String param, HttpServletRequest httpRequest, HttpServletResponse response,
            HttpHeaders httpHeaders, HttpParams httpParams, RestActionHelper alist) throws WSBusinessException {
        LOG.debug("getSummaryActions(actionName={}, request, param={}, httpRequest, response, httpHeaders, httpParams,  alist)", actionName, param);
        if ("$sum".equalsIgnoreCase(actionName) && getEv() instanceof SumaceEvidence) {
            if (alist == null) {
                // No list was passed in, so it is built through list for param, with the same
                // filters and paging as a normal list request.
                alist = (RestActionHelper) list(uriInfo, request, param, httpRequest, response, httpHeaders, httpParams);
            }
            if (!httpParams.containsKey("fields") && !httpParams.containsKey("group-by") && !httpParams.containsKey("expression")) {
                SumResource sum = new SumResource(alist);
                return sum.isSumaceBezParametruSupported() ? sum : null;
            } else {
                List<String> fields = parseSummaryParameters(httpParams, "fields", false);
                List<String> groupBy = parseSummaryParameters(httpParams, "group-by", false);
                List<String> orderBy = parseSummaryParameters(httpParams, "order", false);
                List<String> period = parseSummaryParameters(httpParams, "period", true);
                // Only the first value of expression and of include-balances counts.
                // include-balances is on for "true" or an empty string; any other value turns it
                // off.
                String expression = httpParams.get("expression") == null ? null : (String) httpParams.get("expression").iterator().next();
                String balance = httpParams.get("include-balances") == null ? null : (String) httpParams.get("include-balances").iterator().next();
                boolean includeBalances = "true".equals(balance) || (balance != null && balance.isEmpty());
                // Validation rules: at least one of fields and expression must be given but not
                // both, and balances need a period.
                if (fields.isEmpty() && StringUtils.isEmpty(expression)) {
                    throw new WSBusinessException(getEv().getBundleAccesor(getUserContext().getLangCode()).getMessage("sumChybneParametry",
                            "Pro použití funkce $sum je potřeba zadat alespoň jedno pole, které se má objevit v sumaci (parametr fields) a jedno, podle kterého se má seskupovat (parametr group-by)."));
                }
                if (!fields.isEmpty() && StringUtils.isNotEmpty(expression)) {
                    throw new WSBusinessException(getEv().getBundleAccesor(getUserContext().getLangCode()).getMessage("sumChybneParametryExpression",
                            "Nelze kombinovat parametry fields a expression."));
                }
                if (includeBalances && period.isEmpty()) {
                    throw new WSBusinessException(getEv().getBundleAccesor(getUserContext().getLangCode()).getMessage("sumBalancesRequirement",
                            "Pro výpočet zůstatků (parametr include-balances) je potřeba zadat vlastnost a období, pro které se to bude počítat (parametr period)."));
                }
                return new GroupedSumResource(alist, fields, groupBy, orderBy, period, expression, includeBalances);
            }
        } else {
            return null;
        }
    }

    /**
     * Splits the first value of key at commas outside parentheses, so "a,sum(b,c),d" gives "a",
     * "sum(b,c)" and "d". With removeBrackets, a value wrapped in an outer pair loses that pair
     * first, so period "(x,y)" gives "x" and "y". A missing key or empty value gives an empty
     * list, and a trailing comma adds no empty last item.
     */
    private List<String> parseSummaryParameters(HttpParams httpParams, String key, boolean removeBrackets) {
        List<String> fields = new ArrayList<>();
        String fieldsStr = "";
        if (httpParams.containsKey(key)) {
            fieldsStr = (String) httpParams.get(key).iterator().next();
        }
        if (removeBrackets) {
            if (StringUtils.startsWith(fieldsStr, "(") && StringUtils.endsWith(fieldsStr, ")")) {
                fieldsStr = StringUtils.removeStart(fieldsStr, "(");
                fieldsStr = StringUtils.removeEnd(fieldsStr, ")");
            }
        }
        boolean openBr = false;
        char[] charArray = fieldsStr.toCharArray();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < charArray.length; i++) {
            char charI = charArray[i];
            if (charI == '(') {
                openBr = true;
            } else if (charI == ')') {
                openBr = false;
            }
            if (charI == ',' && !openBr) {
                fields.add(field.toString());
                field = new StringBuilder();
            } else {
                field.append(charI);
            }
        }
        if (field.length() > 0) {
            fields.add(field.toString());
        }
        return fields;
    }

    /**
     * WebDAV adapter for the given resource, with a LangMethod built for this user.
     */
    public WebDavAdapter<WebDavObj> initWebDav(AbstractResource<WebDavObj> res) {
        return new WebDavDefaultAdapter<>(res, new LangMethod(this.getUserContext(), null));
    }

    /**
     * Builds, but does not throw, a 400 text/plain error naming the missing parameter; callers
     * throw the result.
     */
    protected WebApplicationException requiredParamMissing(String paramName) {
        return new WebApplicationException(Response.status(400).entity(String.format("'%s' parameter is required", paramName)).type(MediaType.TEXT_PLAIN)
                .build());
    }

    /**
     * Asks the evidence which evidence type belongs to beanKey.
     */
    public EvidenceType getEvidenceTypeFor(String beanKey) {
        return this.getEvidence().getEvidenceTypeFor(this.getRequestArgs(), beanKey);
    }

    /**
     * Puts the raw request query, minus its first isModal flag, into the model as passedQuery;
     * with no query the model is left unchanged.
     */
    protected void addQueryToActionList(Map<String, Object> model, HttpServletRequest httpRequest) {
        String query = httpRequest.getQueryString();
        if (query != null) {
            model.put("passedQuery", query.replaceFirst(QUERY_IS_MODAL, ""));
        }
    }

    /**
     * Takes only the first value of each request parameter as a workflow variable, so repeated
     * parameters lose their other values.
     */
    private Map<String, Object> getVariables(HttpServletRequest httpRequest) {
        Map<String, Object> variables = new HashMap<>();
        Map<String, String[]> args = httpRequest.getParameterMap();
        for (Map.Entry<String, String[]> entry : args.entrySet()) {
            variables.put(entry.getKey(), entry.getValue()[0]);
        }
        return variables;
    }

    /**
     * Throws MissingParameterException for null, empty or whitespace-only values.
     */
    public void checkNotNull(String value, String name) throws MissingParameterException {
        if (WSStringUtils.trimToNull(value) == null) {
            throw new MissingParameterException(name);
        }
    }

    /**
     * EET license check. When EET is disabled, it throws PaymentRequiredException with the
     * localized eetDeactivated message.
     */
    protected void checkEetEnabled() {
        if (!CsLicenseHelper.instance(getSecurityContext()).isEetEnabled()) {
            BundleAccessor ba = this.getEv().getBundleAccesor(getUserContext().getLangCode());
            throw new PaymentRequiredException(ba.getMessage("eetDeactivated", "EET není podporováno."));
        }

    }

    /**
     * Localized message in the user's language from the evidence bundle, with defaultMessage
     * passed along to the bundle lookup.
     */
    protected String getMessage(final String tagName, final String defaultMessage) {
        return getEvidence().getBundleAccesor(getUserContext().getLangCode()).getMessage(tagName, defaultMessage);
    }
}
