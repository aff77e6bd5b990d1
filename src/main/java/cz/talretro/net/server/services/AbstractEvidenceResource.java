/*
 * Provides the shared base for evidence REST resources. setup stores the user and security
 * contexts and builds a server-variable accessor from the DatabaseManagerFactory variables, so it
 * must run before the variable getters, company lookups or newFmModel are used. Helpers turn query
 * strings into Calendar, Double or bracketed key/value maps and raise localized errors on bad
 * input. buildResponse wraps one ImportResult into a JSON or XML response whose status depends on
 * its errors and the HTTP method.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.EvidenceTypeContract;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.api.RequestContext;
import cz.talretro.api.RequestContextProvider;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.ServerVariableAccessor;
import cz.talretro.net.server.ServerVariableAccessorImpl;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.FmModel;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.http.Formats;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.util.WSUtils;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEvidenceResource implements Companyable, UserContextable, ServerVariableAccessor {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractEvidenceResource.class);

    private UserContext userContext;
    private RequestContext requestContext;
    private SecurityContext securityContext;
    /**
     * Stays null until setup runs; the three variable getters call it directly.
     */
    private ServerVariableAccessor serverVariableAccessor;

    public void setup(UserContext userContext, SecurityContext securityContext) {
        this.userContext = userContext;
        this.securityContext = securityContext;
        serverVariableAccessor = new ServerVariableAccessorImpl(DatabaseManagerFactory.instance().getVariables(), securityContext);
    }

    @Override
    public UserContext getUserContext() {
        return userContext;
    }

    public CompanyContext getCompanyContext() {
        // Relies on the user context set in setup, so calling this before setup fails with a
        // NullPointerException.
        return getUserContext().getCompanyContext();
    }

    @Override
    public String getCompanyId() {
        return getCompanyContext().getCompanyId();
    }

    /**
     * The first RequestContext built is cached, and later calls return it even when given a
     * different provider.
     */
    public RequestContext getRequestContext(RequestContextProvider requestContextProvider) {
        if (requestContext == null) {
            requestContext = RequestContextCleaner.getRequestContext(requestContextProvider, getUserContext());
        }
        return requestContext;
    }

    protected SecurityContext getSecurityContext() {
        return securityContext;
    }

    /**
     * Built from the current company id and user context, so setup must already have run.
     */
    protected final FmModel newFmModel() {
        return new FmModel(getCompanyId(), getUserContext());
    }

    abstract public String getName() throws WSAccessDeniedException;

    abstract public EvidenceTypeContract getEvidenceType();

    abstract public String getEvidenceName();

    @Override
    public boolean getVariableVisible(String name) {
        return serverVariableAccessor.getVariableVisible(name);
    }

    @Override
    public boolean getVariableEditable(String name) {
        return serverVariableAccessor.getVariableEditable(name);
    }

    @Override
    public Object getVariableValue(String name) {
        return serverVariableAccessor.getVariableValue(name);
    }

    protected Calendar parseDate(Formats formats, String calendarStr) throws LocalizedParseException {
        // Null, empty or whitespace-only input yields null rather than an error.
        if (calendarStr != null && !calendarStr.trim().isEmpty()) {
            // The Calendar starts in the default time zone and locale; setTime then replaces its
            // time with the parsed date.
            Calendar cal = Calendar.getInstance();
            try {
                Date datum = formats.date().parse(calendarStr);
                cal.setTime(datum);
                return cal;
            } catch (ParseException pe) {
                // The pattern comes from the company "messages" bundle in the user's language;
                // LocalizedParseException later fills its {0} with the raw input.
                String errMsg = getCompanyContext().getLang(getUserContext(), "messages", "invalidDate");
                throw new LocalizedParseException(errMsg, calendarStr);
            }
        }
        return null;
    }

    protected Double parseDouble(Formats formats, String doubleStr) throws LocalizedParseException {
        if (doubleStr != null && !doubleStr.trim().isEmpty()) {
            // nejprve zkusím parsovat "klasicky" tedy .456 a pokud selže,
            // pak podle formátu čísel (".", ",")
            try {
                // Java number syntax such as "1.5" or "1e3" is accepted here first. Only if that
                // fails is the configured decimal format tried, so "1,5" can still become 1.5
                // where that format uses a comma.
                return Double.parseDouble(doubleStr);
            } catch (NumberFormatException ignored) {
            }
            try {
                return formats.decimal().parse(doubleStr).doubleValue();
            } catch (ParseException pe) {
                String errMsg = getCompanyContext().getLang(getUserContext(), "messages", "invalidNumber");
                throw new LocalizedParseException(errMsg, doubleStr);
            }
        }
        return null;
    }

    /**
     * Převede jméno URL parametr na hash mapu key/value. Pro parametr cfg hledá cfg[key]=value
     * @param paramName
     * @param queryParams
     * @param emptyValue
     */
    protected Map<String, String> parseKeyValueParam(String paramName, MultivaluedMap<String, String> queryParams, String emptyValue) {

        // Example: for paramName "cfg" the prefix is "cfg[", so "cfg[a]=1" maps key "a" to "1".
        // Keys not ending in "]" are ignored, and only the first value of a repeated parameter is
        // kept.
        String paramPrefix = paramName + '[';

        Map <String, String> keysValues = new HashMap<String, String>();

        queryParams.entrySet().stream()
                .filter(entry -> StringUtils.startsWith(entry.getKey(), paramPrefix) && StringUtils.endsWith(entry.getKey(), "]"))
                .forEach(entry -> {
                    // Strips the prefix and the closing bracket: "cfg[a]" gives "a", and "cfg[]"
                    // gives an empty key.
                    String key = entry.getKey().substring(paramPrefix.length(), entry.getKey().length()-1); // obal z []
                    // When WSUtils reports the value list as empty, emptyValue is stored instead.
                    String value = WSUtils.isNotEmpty(entry.getValue()) ? entry.getValue().get(0) : emptyValue;
                    keysValues.put(key, value);
                });

        return keysValues;
    }

    /**
     * Carries the message pattern and the offending input. No message is passed to the superclass,
     * so only getLocalizedMessage produces text.
     */
    protected static final class LocalizedParseException extends Exception {

        private String errMsg;
        private String param;

        protected LocalizedParseException(String errMsg, String param) {
            this.errMsg = errMsg;
            this.param = param;
        }

        @Override
        public String getLocalizedMessage() {
            // MessageFormat treats single quotes as escapes, so apostrophes in the bundle text
            // must be doubled.
            return MessageFormat.format(errMsg, param);
        }

    }

    /**
     * Vytvoří výsledek importu pro daný {@link Response} status. Status bude bud 200 ok, 201 created nebo 400 bad request.
     * @param request   Requst
     * @param result    result
     * @param stats     stats
     * @return wrapper objektu
     * @throws WSBusinessException  pokud nasta chyba pri transformaci
     */
    protected Response buildResponse(Request request, ImportResult result, ImportStats stats) throws WSBusinessException {
        // Chosen from the request, and used both to serialize the body and as the response content
        // type.
        MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
        List<ImportResult> results = new ArrayList<>();
        results.add(result);
        // Success means the result has no errors. The writer takes a list, so the single result is
        // wrapped in one.
        boolean success = result.getErrors().isEmpty();
        try {
            String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(success, results, stats, resultType);
            Status status;
            if (success) {
                // Example: success with POST or PUT gives 201 and with GET gives 200, while any
                // error gives 400 whatever the method.
                if ("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod())) {
                    status = Status.CREATED;    // pro POST a PUT je status 201
                } else {
                    status = Status.OK;         // jinak status 200
                }
            } else {
                status = Status.BAD_REQUEST;
            }
            return Response.status(status).entity(jsonOrXml).type(resultType).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new WSBusinessException(e);
        }
    }
}
