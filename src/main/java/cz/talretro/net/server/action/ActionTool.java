/*
 * Turns JAX-RS query parameters, and for some lookups POSTed HTTP parameters, into the API's
 * FormatParameters, DetailParameters, ListParameters values, relation sets and paging numbers.
 * Every lookup goes through getStringFromQuery, which returns the first value of the first listed
 * name present. Boolean flags pass through parseBooleanEmptyIsTrue, so a bare parameter name
 * counts as true. Comma-separated values are split with StringTokenizer into sets or lists, and
 * getStartLimit derives start and limit from either start/limit or s/p. No mutable state is
 * shared; the class holds only constant names and two precompiled order patterns.
 */
package cz.talretro.net.server.action;

import cz.talretro.api.ActionsConstants;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.CustomDetail;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.FormatParameters;
import cz.talretro.api.ListParameters;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * A final class with a private constructor and only static members; callers use it without
 * creating an instance.
 */
public final class ActionTool {

    /**
     * S and P are read by getStartLimit only when limit or start is absent: S as the limit and P
     * as a one-based page number.
     */
    public static final String Q = "q";
    public static final String S = "s";
    public static final String P = "p";
	public static final String LIMIT = "limit";
	public static final String START = "start";
	public static final String FILTER = "filter";
	public static final String ORDER = "order";
    public static final String SORT = "sort";
    public static final String DIR = "dir";
	public static final String NO_ORDER = "no-order";
	/**
	 * The literal "delimeter" is the exact key the query must carry; changing the string changes
	 * which parameter is accepted.
	 */
	public static final String DELIMETER = "delimeter";

    public static final String CSV_ATTRIBUTE_MODE = "csv-attrs";

	public static final String ENCODING = "encoding";
	public static final String FORMAT = "format";
	public static final String USE_INTERNAL_ID = "use-internal-id";
    public static final String NO_EXT_IDS = "no-ext-ids";
    public static final String STITKY_AS_IDS = "stitky-as-ids";
	public static final String DRY_RUN = "dry-run";
	public static final String FAIL_ON_WARNING = "fail-on-warning";
	public static final String ADD_ROW_COUNT = "add-row-count";
	public static final String NO_IDS = "no-ids";
	public static final String ADD_GLOBAL_VERSION = "add-global-version";
	public static final String EXPORT_SETTINGS = ActionsConstants.PARAM_EXPORT_SETTINGS;
	public static final String REPORT_NAME = "report-name";
	public static final String REPORT_LANG = "report-lang";
	public static final String REPORT_SIGN = "report-sign";
	public static final String REPORT_EXTENDED = "report-extended";
	public static final String REPORT_LINES = "report-lines";
    public static final String DETAIL = "detail";
    public static final String RELATIONS = "relations";
    public static final String AS_GUI = "as-gui";
    public static final String ACCESS_ATTRIBS = "access-attribs";
    public static final String INCLUDES = "includes";
	public static final String MODE = "mode";
	public static final String DETAIL_FULL = "full";
	public static final String DETAIL_ID = "id";
	public static final String DETAIL_CUSTOM = "custom";
	public static final String SKUPINA_STITKU = "skupina-stitku";
	public static final String USE_EXT_ID = "use-ext-id";
	public static final String ONLY_EXT_IDS = "only-ext-ids";
	public static final String CODE_AS_ID = "code-as-id";
	public static final String XML_ARGS = "xml-args";
	public static final String XPATH = "xpath";
	public static final String NO_HTTP_ERRORS = "no-http-errors";
	public static final String CODE_IN_RESPONSE = "code-in-response";
	public static final String ONLY_ISSUES = "only-issues";
	public static final String NO_COMMENTS = "no-comments";
    public static final String FILTROVAT_PLATNOST = "filtrovat-platnost";
    public static final String ACTION_SUM = "$sum";
    public static final String FIELDS = "fields";
    public static final String GROUP_BY = "group-by";
    public static final String PERIOD = "period";
    public static final String EXPRESSION = "expression";
    public static final String INCLUDE_BALANCES = "include-balances";

    public static final String NAME = "name";
    public static final String USE_DEMO = "use-demo";
    public static final String COUNTRY = "country";
    public static final String ORG_TYPE = "org-type";
    public static final String CREATE_IC = "ic";
    public static final String CREATE_VAT_ID = "vatid";
    public static final String LICENSE_GROUP_PARAM = "licenseGroup";

    private static final String PATTERN_ASC = "([^@]+)@A";
    private static final Pattern PATTERN_ASC_CASE_INSENSITIVE = Pattern.compile(PATTERN_ASC, Pattern.CASE_INSENSITIVE);
    private static final String PATTERN_DESC = "([^@]+)@D";
    private static final Pattern PATTERN_DESC_CASE_INSENSITIVE = Pattern.compile(PATTERN_DESC, Pattern.CASE_INSENSITIVE);

    /**
     * Differs from DETAIL_CUSTOM: getInfo treats any detail starting with "custom" as Info.custom,
     * while getCustomDetail parses only what follows "custom:".
     */
    public static final String CUSTOM = "custom:";
    public static final String TALRETRO_PREFIX = "talretro/";

	private ActionTool()
	{
		// utility class
	}

	/**
	 * Vytvoří formátovací parametry.
	 */
	public static FormatParameters createFormatParametersFromUrl(UriInfo uriInfo)
	{

        final FormatParameters formatParameters = new FormatParameters();

        String encoding = getStringFromQuery(uriInfo,ENCODING);
        if (StringUtils.isNotBlank(encoding))
        {
            // A name that Charset.forName does not recognise makes it throw, so an unknown
            // encoding fails the request instead of falling back to a default.
            formatParameters.setEncoding(Charset.forName(encoding));
        }

        String delimiter = getStringFromQuery(uriInfo,DELIMETER);
        // Only empty is skipped here, not blank, so "delimeter= " sets a space; a longer value
        // such as ";;" keeps only its first character, ';'.
        if (StringUtils.isNotEmpty(delimiter))
        {
            formatParameters.setDelimiter(delimiter.charAt(0));
        }

        // The CSV attribute mode is set only when the parameter is present, so an absent flag
        // leaves FormatParameters at its own default rather than forcing false.
        getOptionalBoolean(uriInfo, CSV_ATTRIBUTE_MODE).ifPresent(formatParameters::setCsvAttributeMode);

        return formatParameters;
	}

    /**
     * Builds the detail settings from raw strings. The same detail string is read twice: once as a
     * custom detail, which stays null unless it starts with "custom:", and once as the Info level,
     * which defaults to full. Relations give both the relation names and the addon flags. A bad
     * detail raises WSBusinessException and a bad mode raises UnsupportedParameterValueException.
     */
    public static DetailParameters createDetailParameters(String detail, String relations,
                                                          Boolean onlyExtIds, Boolean codeAsId,
                                                          String mode) throws WSBusinessException {
        final DetailParameters detailParameters = new DetailParameters();

        detailParameters.setCustomDetail(getCustomDetail(detail));

        detailParameters.setInfo(getInfo(detail, ListParameters.Info.full));
        detailParameters.setRelations(createRelations(relations));
        detailParameters.setAddonInfo(createAddonInfo(relations, onlyExtIds, codeAsId));
        detailParameters.setMode(getMode(mode));

        return detailParameters;
    }

	/**
	 * Reads relations, only-ext-ids and code-as-id from the query and adds the resulting flags to
	 * the caller's set; entries already in the set are kept.
	 */
	public static void updateAddonInfoFromQuery(UriInfo uriInfo, Set<ListParameters.AddonInfo> addoninfos)
	{
        String  result = getStringFromQuery(uriInfo, RELATIONS);
        final boolean onlyExtIds = getBoolean(uriInfo, ONLY_EXT_IDS);
        final boolean codeAsId = getBoolean(uriInfo, CODE_AS_ID);

        updateAddonInfo(result, onlyExtIds, codeAsId, addoninfos);
	}

	public static Set<ListParameters.AddonInfo> createAddonInfo(String relations, Boolean onlyExtIds, Boolean codeAsId) {
		final Set<ListParameters.AddonInfo> addonInfos = new HashSet<>();
        updateAddonInfo(relations, onlyExtIds, codeAsId, addonInfos);
        return addonInfos;
	}

	/**
	 * Null Booleans count as false. Relation tokens are compared case-insensitively, and tokens
	 * that are neither "sklad-karty" nor accepted by ApiHelper.equalsPolozky add nothing. Example:
	 * relations "sklad-karty,foo" with onlyExtIds true gives {storeNumber, externalIds,
	 * externalIdsOnly}.
	 */
	public static void updateAddonInfo(String relations, Boolean onlyExtIds, Boolean codeAsId, Set<ListParameters.AddonInfo> addoninfos) {
		if (relations != null)
        {
            // "*" adds only AddonInfo.all and returns early, so in this case externalIds,
            // externalIdsOnly and codeAsId are not added even when requested.
            if ( "*".equalsIgnoreCase(relations)) {
                addoninfos.add(ListParameters.AddonInfo.all);
                return;
            }

            StringTokenizer st = new StringTokenizer(relations,",");
            while (st.hasMoreElements())
            {
                String str = (String)st.nextToken();

                if ("sklad-karty".equalsIgnoreCase(str))
                {
                    addoninfos.add(ListParameters.AddonInfo.storeNumber);
                }
                if (ApiHelper.equalsPolozky(str))
                {
                    addoninfos.add(ListParameters.AddonInfo.items);
                }
            }
        }

		// Every call that does not take the "*" path adds externalIds, including when relations is
		// null.
		addoninfos.add(ListParameters.AddonInfo.externalIds);

        if (onlyExtIds != null && onlyExtIds) {
			addoninfos.add(ListParameters.AddonInfo.externalIdsOnly);
		}

        if (codeAsId != null && codeAsId) {
			addoninfos.add(ListParameters.AddonInfo.codeAsId);
		}
	}

	public static void updateRelationsFromQuery(UriInfo uriInfo, Set<String> relations)
	{
        updateRelations(ActionTool.getStringFromQuery(uriInfo, RELATIONS), relations);
	}

	public static Set<String> createRelations(String relationsFromQuery) {
		final Set<String> relations = new HashSet<>();
        updateRelations(relationsFromQuery, relations);
        return relations;
	}

	/**
	 * Each token is lowercased but not trimmed, so " a" keeps its space. StringTokenizer drops
	 * empty tokens, so "a,,B" gives {a, b}. "*" adds the single name "all" instead.
	 */
	public static void updateRelations(String relationsFromQuery, Set<String> relations) {
		if (relationsFromQuery != null)
        {
            if ( "*".equalsIgnoreCase(relationsFromQuery)) {
                relations.add("all");
                return;
            }

            StringTokenizer st = new StringTokenizer(relationsFromQuery,",");
            while (st.hasMoreElements())
            {
                String str = (String)st.nextToken();
                relations.add(str.toLowerCase());
            }
        }
	}

	public static Collection<String> updateUseExtIdsFromQuery(UriInfo uriInfo)
	{
        // "useExtId" is a second accepted name; the first of the two found in the query wins. Each
        // token is wrapped as "ext:<token>:", so "A,B" gives "ext:A:" and "ext:B:".
        String result = getStringFromQuery(uriInfo, USE_EXT_ID, "useExtId");

        Collection<String> includes = new ArrayList<>();
        if (result != null)
        {
            StringTokenizer st = new StringTokenizer(result,",");
            while (st.hasMoreElements())
            {
                String str = (String)st.nextToken();
                includes.add("ext:"+str+":");
            }
        }
        return includes;
	}

	public static Collection<String> updateExportStitkyGroup(UriInfo uriInfo) throws WSBusinessException
	{
        // The parameter name is translated through ApiHelper.translateToEn with the actions
        // dictionary before the lookup, and each comma-separated group code is uppercased.
        String  result = ActionTool.getStringFromQuery(uriInfo, ApiHelper.translateToEn(SKUPINA_STITKU, ActionsConstants.ACTIONS_DICTIONARY));

        Collection<String> includes = new ArrayList<>();
        if (result != null)
        {
            StringTokenizer st = new StringTokenizer(result,",");
            while (st.hasMoreElements())
            {
                String str = (String)st.nextToken();
                includes.add(str.toUpperCase());
            }
        }
        return includes;
	}

    public static boolean getBoolean(HttpServletRequest request,String name)
    {
		// getParameter gives null when the parameter is absent, which maps to false. An empty
		// value maps to true, and any value other than a case-insensitive "true", such as "yes" or
		// "1", maps to false.
		return parseBooleanEmptyIsTrue(request.getParameter(name)).orElse(false);
    }

	/**
	 * Vrátí hodnotu daného parametru z query parametrů.
	 * Pokud je v query parametru sám název parametru a bez hodnoty (nemá "=",
	 * pak se tato metoda vrátí true.
	 * @param uriInfo uriInfo
	 * @param names seznam jmen parametrů
	 * @return hodnota z query parametrů
	 */
	public static boolean getBoolean(UriInfo uriInfo, String... names)
	{
		return getBoolean(uriInfo, null, names);
	}

    /**
     * Vrátí hodnotu daného parametru z query parametrů nebo z http parametrů (typicky posílaná metodou POST).
     * Pokud je v query parametru sám název parametru a bez hodnoty (nemá "=",
     * pak se tato metoda vrátí true.
     * @param uriInfo uriInfo
     * @param httpParams http parametry
     * @param names pole jmen parametrů
     * @return hodnota z query parametrů
     */
	public static boolean getBoolean(UriInfo uriInfo, HttpParams httpParams, String... names) {
		return parseBooleanEmptyIsTrue(uriInfo, httpParams, names).orElse(false);
	}

	/**
	 * Returns an empty Optional when none of the names is present, so callers can tell an absent
	 * flag from an explicit false.
	 */
	public static Optional<Boolean> getOptionalBoolean(UriInfo uriInfo, String... names)
	{
		return getOptionalBoolean(uriInfo, null, names);
	}

	public static Optional<Boolean> getOptionalBoolean(UriInfo uriInfo, HttpParams httpParams, String... names) {
		return parseBooleanEmptyIsTrue(uriInfo, httpParams, names);
	}

	private static Optional<Boolean> parseBooleanEmptyIsTrue(UriInfo uriInfo, HttpParams httpParams, String... names)
    {
        final String value=getStringFromQuery(uriInfo, httpParams, names);
		return parseBooleanEmptyIsTrue(value);
    }

	private static Optional<Boolean> parseBooleanEmptyIsTrue(final String value) {
		if(value == null){
			return Optional.empty();
		}
		// "" (the bare name) and "true" in any case give true; every other non-null value gives
		// false.
		return Optional.of("".equals(value) || Boolean.valueOf(value));
	}

	/**
     * Vrátí mapu se sadou parametrů ve tvaru name[name1]=value&name[name2]=value2.
     */
    public static Map<String, String> getMap(UriInfo uriInfo, String name)
    {
        // Collects bracketed keys. For example, name "filter" with "filter[a]=1&filter[b]=2" gives
        // {a=1, b=2}. Only the first value of each key is kept. "filter[]" gives key "", and
        // "filter[a][b]" gives key "a][b".
        final String prefix = name + "[";

        final Map<String, String> map = new HashMap<>();
        final MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
        for (String n : queryParams.keySet()){
            if(n.startsWith(prefix) && n.endsWith("]")){
                final String varName = n.substring(prefix.length(), n.length() - 1);
                map.put(varName, queryParams.getFirst(n));
            }
        }
        return map;
    }

    public static Collection<String> updateIncludesFromQuery(UriInfo uriInfo)
    {
        final String includesFromQuery = getStringFromQuery(uriInfo, INCLUDES);
        return updateIncludes(includesFromQuery);
    }

    /**
     * Normalizes each path to the form "talretro/.../". Both "/a/b" and "//a/b" give
     * "talretro/a/b/", and "talretro/a" gives "talretro/a/".
     */
    public static Collection<String> updateIncludes(final String includesFromQuery) {

        Collection<String> includes = new ArrayList<>();
        if (includesFromQuery != null)
        {
            StringTokenizer st = new StringTokenizer(includesFromQuery,",");
            while (st.hasMoreElements())
            {
                String str = st.nextToken();
                // "//" is stripped before "/", so up to three leading slashes are removed: "///a"
                // becomes "a" and then "talretro/a/". Empty tokens between commas are skipped by
                // the tokenizer.
                if (str.startsWith("//"))
                {
                    str = str.substring(2);
                }
                if (str.startsWith("/"))
                {
                    str = str.substring(1);
                }
                if (!str.startsWith(TALRETRO_PREFIX))
                {
                    str = TALRETRO_PREFIX + str;
                }
                if (!str.endsWith("/"))
                {
                    str = str + "/";
                }
                includes.add(str);
            }
        }
        return includes;
    }

    public static ListParameters.Info getInfoFromQuery(UriInfo uriInfo, ListParameters.Info defaultInfo) throws WSBusinessException {
        final String detail = getStringFromQuery(uriInfo, DETAIL);
        return getInfo(detail, defaultInfo);
    }

	public static ListParameters.Info getInfo(String detail, ListParameters.Info defaultInfo) throws WSBusinessException {

		// A missing or empty detail returns the caller's default, which is full for
		// createDetailParameters.
		if (detail == null || detail.isEmpty()) {
			return defaultInfo;
		}

		if (DETAIL.equalsIgnoreCase(detail))
		{
			detail = DETAIL_FULL;
		}

		// This prefix test is case-sensitive, unlike the "detail" test above, and it also catches
		// any value merely starting with "custom".
		if (detail.startsWith(DETAIL_CUSTOM)) {
			detail = DETAIL_CUSTOM;
		}

		try{
			// Enum valueOf is case-sensitive, so "FULL" fails here and is reported as a
			// WSBusinessException that quotes the value.
			return ListParameters.Info.valueOf(detail);
		}catch (IllegalArgumentException e){
			throw new WSBusinessException(String.format("Invalid detail format specification: %s", detail));
		}
	}

    public static CustomDetail getCustomDetailFromQuery(UriInfo uriInfo) throws WSBusinessException {
        final String detail = getStringFromQuery(uriInfo, DETAIL);
        return getCustomDetail(detail);
    }

    public static CustomDetail getCustomDetail(String detail) throws WSBusinessException {
        // Whitespace is removed first, so "custom: a, b" reaches CustomDetail.parse as "a,b". Any
        // other detail gives null, meaning no custom detail.
        detail = WSStringUtils.deleteWhitespace(detail);

        if (detail != null && detail.startsWith(CUSTOM)) {
            //replace custom:
            String customDetailStr = detail.substring(CUSTOM.length());
            return CustomDetail.parse(customDetailStr);
        }

        return null;
    }

    public static ListParameters.InfoMode getModeFromQuery(UriInfo uriInfo) {
        return getMode(getStringFromQuery(uriInfo, MODE));
    }

    public static ListParameters.InfoMode getMode(String modeFromQuery) {
        // A missing or empty mode defaults to xml_web. Other values must match an InfoMode
        // constant exactly, otherwise the exception lists the allowed values.
        if (modeFromQuery == null || modeFromQuery.isEmpty()) {
            return ListParameters.InfoMode.xml_web;
        }
        try {
            return ListParameters.InfoMode.valueOf(modeFromQuery);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedParameterValueException(MODE, ListParameters.InfoMode.values());
        }
    }


    /**
     * Vrátí hodnotu daného parametru z query parametrů.
     * @param uriInfo uriInfo
     * @param names names parametrů
     * @return hodnota z query parametrů
     */
    public static String getStringFromQuery(UriInfo uriInfo, String... names)
	{
		return getStringFromQuery(uriInfo, null, names);
	}

    /**
     * Names are tried in order, and for each name the query is checked before httpParams. An
     * earlier name found only in httpParams therefore beats a later name found in the query. Only
     * the first value of a repeated parameter is returned, and null means none of the names was
     * present.
     */
    public static String getStringFromQuery(UriInfo uriInfo, HttpParams httpParams, String... names) {
		for (String name : names) {
			final MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
			if (queryParams.containsKey(name)) {
				return queryParams.getFirst(name);
			}
			if (httpParams != null && httpParams.containsKey(name)) {
				return	httpParams.getFirst(name);
			}
		}
		return null;
    }

	/**
	 * Parsuje data právě z parametru order - tedy je předpoklad, že zkusí být zpětně kompatibilní se syntaxí
	 */
	public static ListParameters.Order[] getOrder(List<String> orderParam, List<String> sortParam, List<String> dirParam)
	{

	    // Order takes precedence over sort/dir. Each value is "field@A", "field@D" (any case) or a
	    // bare field, which sorts ascending. Example: ["price@d", "name"] gives price descending,
	    // then name ascending. A value such as "a@b" matches neither pattern and is kept whole as
	    // an ascending id.
	    if (orderParam!=null&&orderParam.size()>0) {

            Collection<ListParameters.Order> ot = new ArrayList<>();

            for(String order : orderParam){
                boolean ascending = true;
                String id = order;
                Matcher m = PATTERN_ASC_CASE_INSENSITIVE.matcher(order);
                if(m.matches()) {
                    id = m.group(1);
                } else {
                    m = PATTERN_DESC_CASE_INSENSITIVE.matcher(order);
                    if(m.matches()){
                        ascending = false;
                        id = m.group(1);
                    }
                }

                ot.add(new ListParameters.Order(id, ascending ? ListParameters.Order.OrderType.ascending : ListParameters.Order.OrderType.descending));
            }

            return ot.toArray(new ListParameters.Order[0]);
        }

	    List<String> sorts = sortParam;
        if (sorts != null && sorts.size()>0) {
             Collection<ListParameters.Order> ot = new ArrayList<>();

            // Only the first dir value is read, and it applies to every sort field; anything other
            // than "desc" (any case) means ascending.
            List<String> direction = dirParam;
            boolean ascending = true;
            if (direction != null && direction.size()>0 && "desc".equalsIgnoreCase(direction.get(0)))
            {
                ascending = false;
            }

    	    for (String order : sorts) {
    	        ot.add(new ListParameters.Order(order, ascending ? ListParameters.Order.OrderType.ascending : ListParameters.Order.OrderType.descending));
            }

            return ot.toArray(new ListParameters.Order[0]);
        }

        // With neither order nor sort present, an empty array is returned rather than null.
        return new ListParameters.Order[0];
	}

	public static Long getStart(String startParam, String limitParam, String sParam, String pParam) throws WSBusinessException
	{
		return getStartLimit(true, startParam, limitParam, sParam, pParam);
	}

	public static Long getLimit(String startParam, String limitParam, String sParam, String pParam) throws WSBusinessException
	{
		return getStartLimit(false, startParam, limitParam, sParam, pParam);
	}

	/**
	 * Ujistí se, že pokud je daný parametr v query stringu,
	 * je nastaven na odpovídající hodnotu. V ostatních případech předpokládá,
	 * že je parametr nastaven na true.
	 */
	public static boolean isBooleanParamInQueryString(String queryString, String param, boolean value)
	{
		if(queryString == null || param == null)
		return false;

		// Matches the parameter at the start or after '&', optionally followed by "=value"
		// compared case-insensitively, then '&' or the end. For value true, "a=1&dry-run" and
		// "dry-run=TRUE" match but "dry-run=false" does not. The parameter text is inserted into
		// the regex as it is.
		Pattern pattern = Pattern.compile("(^|&)" + param + "(?i)(?:=" + value + ")?(?-i)(&|$)");
		return pattern.matcher(queryString).find();
	}

	/**
	 * Example with s=10 and p=3 and no start or limit: the limit becomes 10 and the start becomes
	 * (3-1)*10=20. An explicit start overrides p, and an explicit limit overrides s. Without s or
	 * limit the limit defaults to 20.
	 */
	private static Long getStartLimit(Boolean returnStart, String startParam, String limitParam, String sParam, String pParam) throws WSBusinessException {
		Long start = convertToLong(START, startParam);
		Long limit = convertToLong(LIMIT, limitParam);
		if(limit==null)
		{
			limit=convertToLong(S,sParam);
			if(limit==null) limit=20l;
		}
		if(start==null)
		{
			// P is one-based and is turned into a row offset by multiplying by the already
			// resolved limit. Negative or zero pages are not rejected: p=0 gives -limit.
			start=convertToLong(P,pParam);
			if (start!=null)
				start--;
			if (start!=null && limit!=null)
				start*=limit;
		}
		if (start==null) start=0l;
		// A limit of 0 is returned as null, so the start computed from p with that zero limit is
		// 0.
		if (limit==0l) limit=null;
		return returnStart ? start : limit;
	}

	/**
	 * A null value gives null so callers can fall back. Any non-numeric text, including an empty
	 * string, becomes a WSBusinessException naming the parameter, for example 'limit' for
	 * "limit=abc".
	 */
	private static Long convertToLong(String name, String value) throws WSBusinessException {
		Long l = null;
		if(value == null)
			return null;
		try
		{
			l = Long.valueOf(value);
		}
		catch (NumberFormatException ex)
		{
			final String msg = String.format("It is expected numeric value for parameter '%s'.", name);

			throw new WSBusinessException(msg);
		}
		return l;
	}
}
