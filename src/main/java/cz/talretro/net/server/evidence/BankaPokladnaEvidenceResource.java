/*
 * Serves JAX-RS endpoints for a BankaPokladnaEvidence: automatickeParovani and its pokrocile
 * variant, creation of ZDD documents through vytvorZDD, and rucniParovani of one document against
 * candidate records from other evidences. Each endpoint fetches the evidence with getEv(), calls
 * assertSecuritySluzby, and only then delegates the work to the evidence. HTML endpoints build a
 * model map and render a Viewable template. HTML POSTs that succeed answer 303 See Other to a GET
 * URL, with ok=true added when work was done; on failure they re-render the same template with the
 * error message. XML/JSON endpoints return an ImportResultWriter body or an empty 200. Every path
 * without a {filter} segment delegates to its filtered twin with a null filter.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.BankaPokladnaEvidence;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.api.ListParameters;
import cz.talretro.api.SimpleValue;
import cz.talretro.net.server.action.ActionDetail;
import cz.talretro.net.server.action.ActionList;
import cz.talretro.net.server.action.Pagination;
import cz.talretro.net.server.http.Formats;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.AbstractEvidenceResource;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.EvidenceResourceAccessor;
import cz.talretro.net.server.services.EvidenceResourceMapping;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.net.server.services.data.ToolBarDescriptor;
import cz.talretro.net.server.services.data.ToolBarDescriptors;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSKodable;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type parameter narrows getEv() to a BankaPokladnaEvidence, so the service calls below need
 * no casts. The class annotation declares text/html as the implicit type for template views.
 */
@ImplicitProduces("text/html")
public class BankaPokladnaEvidenceResource<E extends BankaPokladnaEvidence> extends DokladEvidenceResource<E> {
    private static final Logger LOG = LoggerFactory.getLogger(BankaPokladnaEvidenceResource.class);

    /**
     * Starts from the inherited toolbars and appends two service actions, but only when
     * getCanSluzby allows services for the current request arguments. Without that right the
     * toolbar stays exactly as the superclass built it.
     */
    @Override
    public ToolBarDescriptors getToolBars(Object instance) throws WSBusinessException {
        ToolBarDescriptors toolbars = super.getToolBars(instance);
        if (getEv().getCanSluzby(getRequestArgs())) {
            // Button titles come from the bundle for the user's language code, so both labels
            // follow the user's locale.
            BundleAccessor ba = getEv().getBundleAccesor(getUserContext().getLangCode());
            // The action path "/vytvor-zdd" is appended to getToolbarUrlPrefix(instance), which
            // matches the @Path "/{id}/vytvor-zdd" of vytvorZddGetHtml below.
            // ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT limits the button to a saved record shown outside
            // edit mode.
            toolbars.getList().add(new ToolBarDescriptor(
                    "vytvor-zdd", ba.getActionTitle("vytvorZDD"), ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, true, null, getToolbarUrlPrefix(instance), "/vytvor-zdd", false
            ).withIsService(ActionDescriptorIsService.YES));
            // "/rucni-parovani" likewise lands on rucniParovaniGetHtml through the same
            // "/{id}/..." pattern and carries the same instance and edit restriction.
            toolbars.getList().add(new ToolBarDescriptor(
                    "rucni-parovani", ba.getActionTitle("parovaniUhradRucne"), ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, true, null, getToolbarUrlPrefix(instance), "/rucni-parovani", false
            ).withIsService(ActionDescriptorIsService.YES));
        }
        return toolbars;
    }

    /**
     * Renders the form for automatickeParovani. The ok flag arrives after the POST handler
     * redirects with ok=true, and JAX-RS turns a missing boolean query parameter into false. The
     * filter path segment is only logged here.
     */
    @GET
    @Path("/{filter}/automaticke-parovani")
    @Produces("text/html")
    public Object automatickeParovaniGetHtml(@QueryParam("ok") boolean automatickeParovaniOk,
                                             @PathParam("filter") String filter,
                                             @Context UriInfo ui,
                                             @Context Request request,
                                             @Context HttpServletRequest httpRequest,
                                             @Context HttpServletResponse httpResponse,
                                             @Context HttpHeaders httpHeaders,
                                             @Context HttpParams httpParams) throws WSBusinessException {
        LOG.debug("automatickeParovaniGetHtml(automatickeParovaniOk={}, filter={}, ui={}, request, httpRequest, httpResponse, httpHeaders, httpParams)", automatickeParovaniOk, filter, ui);

        // The right is checked before any model is built, so a user without it gets the
        // WSBusinessException and never sees the form.
        getEv().assertSecuritySluzby(getRequestArgs());

        final Map<String, Object> model = newFmModel();

        // The template's "it" is an ActionList built with an empty ListParameters, a null argument
        // and a zero count, so it loads no records and only supplies page context.
        final Object it = new ActionList(this, getSecurityContext(), ui, request, httpRequest, httpResponse, httpHeaders, httpParams, new ListParameters(), null, 0L);
        model.put("it", it);
        model.put("automatickeParovaniOk", automatickeParovaniOk);

        addQueryToActionList(model, httpRequest);

        return Response.ok().entity(new Viewable("/evidence/banka/automaticke-parovani", model)).build();
    }

    /**
     * The filterless GET is what the successful POST redirects to. It forwards a null filter.
     */
    @GET
    @Path("/automaticke-parovani")
    @Produces("text/html")
    public Object automatickeParovaniGetHtml(@QueryParam("ok") boolean automatickeParovaniOk,
                                             @Context UriInfo ui,
                                             @Context Request request,
                                             @Context HttpServletRequest httpRequest,
                                             @Context HttpServletResponse httpResponse,
                                             @Context HttpHeaders httpHeaders,
                                             @Context HttpParams httpParams) throws WSBusinessException {
        return automatickeParovaniGetHtml(automatickeParovaniOk, (String) null, ui, request, httpRequest, httpResponse, httpHeaders, httpParams);
    }

    /**
     * The filterless HTML POST forwards null as the filter. Every query parameter passes through
     * unchanged, including a rozdilCastka that may be null when the request omits it.
     */
    @POST
    @Path("/automaticke-parovani")
    @Produces("text/html")
    public Object automatickeParovaniPostHtml(@Context UriInfo ui,
                                              @Context Request request,
                                              @Context HttpServletRequest httpRequest,
                                              @Context HttpServletResponse httpResponse,
                                              @Context HttpHeaders httpHeaders,
                                              @Context HttpParams httpParams,
                                              @Context MyUriBuilder myUriBuilder,
                                              @QueryParam("mod") String paromod,
                                              @QueryParam("obdobi") String obdobi,
                                              @QueryParam("ignorovat-rozdil-castka") Double rozdilCastka,
                                              @QueryParam("zauctovat-rozdil") String rozdilZauctovat
    ) throws WSBusinessException {
        return automatickeParovaniPostHtml(ui, request, httpRequest, httpResponse, httpHeaders, httpParams, myUriBuilder, null, paromod, obdobi, rozdilCastka,
                rozdilZauctovat
        );
    }

    /**
     * Runs automatickeParovani and splits on the outcome. A WSBusinessException re-renders the
     * form with its message, while success redirects with 303 so a browser reload repeats the GET
     * and does not resubmit the POST.
     */
    @POST
    @Path("/{filter}/automaticke-parovani")
    @Produces("text/html")
    public Object automatickeParovaniPostHtml(@Context UriInfo ui,
                                              @Context Request request,
                                              @Context HttpServletRequest httpRequest,
                                              @Context HttpServletResponse httpResponse,
                                              @Context HttpHeaders httpHeaders,
                                              @Context HttpParams httpParams,
                                              @Context MyUriBuilder myUriBuilder,
                                              @PathParam("filter") String filter,
                                              @QueryParam("mod") String paromod,
                                              @QueryParam("obdobi") String obdobi,
                                              @QueryParam("ignorovat-rozdil-castka") Double rozdilCastka,
                                              @QueryParam("zauctovat-rozdil") String rozdilZauctovat
    ) throws WSBusinessException {
        LOG.debug("automatickeParovaniPostHtml(ui={}, request, httpRequest, httpResponse, httpHeaders, httpParams, myUriBuilder, filter={}, paromod={}, obdobi={}, rozdilCastka={}, rozdilZauctovat={})", ui, filter, paromod, obdobi, rozdilCastka, rozdilZauctovat);

        final BankaPokladnaEvidence evidence = getEv();
        // check security right
        evidence.assertSecuritySluzby(getRequestArgs());

        // A null value after the try means the call succeeded. Only WSBusinessException is caught,
        // so other runtime exceptions escape to the container.
        String automatickeParovaniNeuspesne = null;
        try {
            // The int result of automatickeParovani is discarded on this HTML path. Only the
            // XML/JSON variant reports it.
            evidence.automatickeParovani(getRequestArgs(), filter, request, ui, paromod, obdobi,
                    rozdilCastka, rozdilZauctovat
            );
        } catch (WSBusinessException e) {
            automatickeParovaniNeuspesne = e.getMessage();
        }

        if (automatickeParovaniNeuspesne != null) {
            // The failure model matches the GET model except for the automatickeParovaniNeuspesne
            // message, which takes the place of the ok flag.
            final Map<String, Object> model = newFmModel();
            final Object it = new ActionList(this, getSecurityContext(), ui, request, httpRequest, httpResponse, httpHeaders, httpParams, new ListParameters(), null, 0L);
            model.put("it", it);
            model.put("automatickeParovaniNeuspesne", automatickeParovaniNeuspesne);
            return Response.ok().entity(new Viewable("/evidence/banka/automaticke-parovani", model)).build();
        } else {
            // The redirect URL is built from the company id and the evidence name only. Any filter
            // segment from the request is therefore absent, and the confirmation is served by the
            // filterless GET with ok=true.
            URI uri = myUriBuilder.fromPath("/c/{companyId}/{evidenceType}/automaticke-parovani")
                    .queryParam("ok", true)
                    .buildFromEncoded(companyResource.getCompanyId(), getEvidenceName());
            return Response.seeOther(uri).build();
        }
    }

    @POST
    @Path("/automaticke-parovani")
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Object automatickeParovani(@Context UriInfo ui, @Context Request request,
                                      @QueryParam("mod") String paromod,
                                      @QueryParam("obdobi") String obdobi,
                                      @QueryParam("ignorovat-rozdil-castka") Double rozdilCastka,
                                      @QueryParam("zauctovat-rozdil") String rozdilZauctovat
    )
            throws WSBusinessException {
        return automatickeParovani(ui, request, null, paromod, obdobi, rozdilCastka, rozdilZauctovat);
    }

    /**
     * Unlike the HTML variant, this method lets a WSBusinessException from automatickeParovani
     * propagate to the caller. It reports the returned count as the number updated.
     */
    @POST
    @Path("/{filter}/automaticke-parovani")
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Object automatickeParovani(@Context UriInfo ui, @Context Request request,
                                      @PathParam("filter") String filter,
                                      @QueryParam("mod") String paromod,
                                      @QueryParam("obdobi") String obdobi,
                                      @QueryParam("ignorovat-rozdil-castka") Double rozdilCastka,
                                      @QueryParam("zauctovat-rozdil") String rozdilZauctovat
    )
            throws WSBusinessException {
        LOG.debug("automatickeParovani(ui={}, request, filter={}, paromod={}, obdobi={}, rozdilCastka={}, rozdilZauctovat={})", ui, filter, paromod, obdobi, rozdilCastka, rozdilZauctovat);

        // check right
        final BankaPokladnaEvidence evidence = getEv();
        evidence.assertSecuritySluzby(getRequestArgs());

        final int sparovano = evidence.automatickeParovani(getRequestArgs(), filter, request, ui, paromod, obdobi,
                rozdilCastka, rozdilZauctovat
        );

        // The results list is left empty and only the stats carry data. For example, a return
        // value of 7 yields a successful result with updated=7 and no per-record entries.
        final List<ImportResult> results = new ArrayList<>();
        final ImportStats stats = new ImportStats();
        stats.setUpdated(sparovano);
        // getJsonOrXmlType picks XML or JSON from the request, and the same type is set on the
        // response so the body and its Content-Type agree.
        final MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
        try {
            final String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(true, results, stats, resultType);
            return Response.ok().entity(jsonOrXml).type(resultType).build();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new WSBusinessException(e);
        }
    }

    /**
     * PUT on the filterless path calls the six-argument automatickeParovani, which forwards a null
     * filter. Its behaviour and response therefore match the POST.
     */
    @PUT
    @Path("/automaticke-parovani")
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Object automatickeParovaniPut(@Context UriInfo ui, @Context Request request,
                                         @QueryParam("mod") String paromod,
                                         @QueryParam("obdobi") String obdobi,
                                         @QueryParam("ignorovat-rozdil-castka") Double rozdilCastka,
                                         @QueryParam("zauctovat-rozdil") String rozdilZauctovat
    )
            throws WSBusinessException {
        return automatickeParovani(ui, request, paromod, obdobi, rozdilCastka, rozdilZauctovat);
    }

    /**
     * PUT alias for the filtered POST, with the same response body.
     */
    @PUT
    @Path("/{filter}/automaticke-parovani")
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Object automatickeParovaniPut(@Context UriInfo ui, @Context Request request,
                                         @PathParam("filter") String filter,
                                         @QueryParam("mod") String paromod,
                                         @QueryParam("obdobi") String obdobi,
                                         @QueryParam("ignorovat-rozdil-castka") Double rozdilCastka,
                                         @QueryParam("zauctovat-rozdil") String rozdilZauctovat
    )
            throws WSBusinessException {
        return automatickeParovani(ui, request, filter, paromod, obdobi, rozdilCastka, rozdilZauctovat);
    }

    /**
     * Filterless PUT alias that reaches automatickeParovaniPokrocile with a null filter.
     */
    @PUT
    @Path("/automaticke-parovani-pokrocile")
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Object automatickeParovaniPokrocilePut(@Context UriInfo ui, @Context Request request)
            throws WSBusinessException {
        return automatickeParovaniPokrocile(ui, request, null);
    }

    /**
     * Filtered PUT alias for automatickeParovaniPokrocile.
     */
    @PUT
    @Path("/{filter}/automaticke-parovani-pokrocile")
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Object automatickeParovaniPokrocilePut(@Context UriInfo ui, @Context Request request,
                                                  @PathParam("filter") String filter)
            throws WSBusinessException {
        return automatickeParovaniPokrocile(ui, request, filter);
    }

    /**
     * Filterless POST that delegates to the filtered method with a null filter.
     */
    @POST
    @Path("/automaticke-parovani-pokrocile")
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Object automatickeParovaniPokrocile(@Context UriInfo ui, @Context Request request)
            throws WSBusinessException {
        return automatickeParovaniPokrocile(ui, request, null);
    }

    /**
     * Runs automatickeParovaniPokrocile and answers 200 with no body, so unlike
     * automatickeParovani it returns no count.
     */
    @POST
    @Path("/{filter}/automaticke-parovani-pokrocile")
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
    public Object automatickeParovaniPokrocile(@Context UriInfo ui, @Context Request request,
                                               @PathParam("filter") String filter)
            throws WSBusinessException {
        LOG.debug("automatickeParovaniPokrocile(ui={}, request, filter={})", ui, filter);

        // check license
        CsLicenseHelper.instance(getSecurityContext()).checkPokrocileParovaniAccess();

        final BankaPokladnaEvidence evidence = getEv();
        evidence.assertSecuritySluzby(getRequestArgs());

        evidence.automatickeParovaniPokrocile(getRequestArgs(), filter, request, ui);
        return Response.ok().build();
    }

    /**
     * Decides whether vytvorZDD needs user input. When existujeCisDosle is false and
     * readClenDphValues returns an empty map, nothing can be chosen, so it runs the POST handler
     * directly and returns that result page.
     */
    @GET
    @Path("/{id}/vytvor-zdd")
    @Produces("text/html")
    public Object vytvorZddGetHtml(@PathParam("id") String id,
                                   @Context Request request,
                                   @Context UriInfo ui,
                                   @Context HttpServletRequest httpRequest,
                                   @Context HttpServletResponse httpResponse,
                                   @Context HttpHeaders httpHeaders,
                                   @Context HttpParams httpParams) throws WSBusinessException {
        LOG.debug("vytvorZddGetHtml(id={}, request, ui={}, httpRequest, httpResponse, httpHeaders, httpParams)", id, ui);

        // getInstanceObject resolves the id first. A PermanentlyMoved result is returned as is,
        // before the rights check and before any read.
        final Object instance = getInstanceObject(id, request, uriInfo, false);
        if (instance instanceof PermanentlyMoved) {
            return instance;
        }

        final BankaPokladnaEvidence evidence = getEv();
        evidence.assertSecuritySluzby(getRequestArgs());

        String chyba = null;
        Map<List<SimpleValue>, List<SimpleValue>> clenDphSeZalohami = null;
        boolean existujeCisDosle = false;
        try {
            // The reads run in a fixed order because each feeds the next. The zalohy go into
            // readTypDoklZDD, the zalohy and type go into readRaduZDD, and all of them go into
            // readClenDphValues.
            final List<WSIdable> zalohy = evidence.readZalohyProZdd((WSIdable) instance, getRequestContext());
            existujeCisDosle = evidence.existujeCisDosle(zalohy);
            final WSIdable typZDD = evidence.readTypDoklZDD(zalohy, getRequestContext());
            final WSIdable radaZDD = evidence.readRaduZDD(zalohy, typZDD, getRequestContext());
            clenDphSeZalohami = evidence.readClenDphValues((WSIdable) instance, zalohy, typZDD, radaZDD, getRequestContext());
            if (!existujeCisDosle && clenDphSeZalohami.isEmpty()) {
                // Auto-submit passes null codes and prenasetCisDosle=false, so the POST handler
                // gets no selections from this path.
                return vytvorZddPostHtml(null, id, false, request, ui, httpRequest, httpResponse, httpHeaders, httpParams);
            }
        } catch (WSBusinessException exc) {
            // On failure clenDphSeZalohami may still be null, because the exception can come
            // before its assignment. The null check further down covers this, and the view then
            // shows only the chyba message.
            chyba = exc.getLocalizedMessage();
        }

        final Map<String, Object> model = newFmModel();
        final Object it = new ActionDetail<>(this, getSecurityContext(), ui, request, httpRequest, httpResponse, httpHeaders, httpParams, id);
        model.put("it", it);
        model.put("chyba", chyba);
        // Only the first key returned by the map's key iterator is used. Its value list becomes
        // zalohy, so any further map entries are not passed to the template.
        if (clenDphSeZalohami != null && !clenDphSeZalohami.isEmpty()) {
            final List<SimpleValue> clenDphs = clenDphSeZalohami.keySet().iterator().next();
            model.put("clenDphs", clenDphs);
            model.put("zalohy", clenDphSeZalohami.get(clenDphs));
            // prenasetCisDosle is put in the model as false only when existujeCisDosle is true,
            // which gives the template an unchecked starting value for that choice.
            if (existujeCisDosle) {
                model.put("prenasetCisDosle", false);
            }
        }

        return Response.ok().entity(new Viewable("/evidence/banka/vytvor-zdd", model)).build();
    }

    @POST
    @Path("/{id}/vytvor-zdd")
    public Object vytvorZddPostHtml(@FormParam("zalohaACleneni") List<String> kodyZalohSClenenim,
                                    @PathParam("id") String id,
                                    @FormParam("prenasetCisDosle") boolean prenasetCisDosle,
                                    @Context Request request,
                                    @Context UriInfo ui,
                                    @Context HttpServletRequest httpRequest,
                                    @Context HttpServletResponse httpResponse,
                                    @Context HttpHeaders httpHeaders,
                                    @Context HttpParams httpParams) throws WSBusinessException {
        LOG.debug("vytvorZddPostHtml(kodyZalohSClenenim={}, id={}, prenasetCisDosle={}, request, ui={}, httpRequest, httpResponse, httpHeaders, httpParams)", kodyZalohSClenenim, id, prenasetCisDosle, ui);

        final Object instance = getInstanceObject(id, request, uriInfo, false);
        if (instance instanceof PermanentlyMoved) {
            return instance;
        }

        List<WSIdable> zDDs = null;

        final BankaPokladnaEvidence evidence = getEv();
        evidence.assertSecuritySluzby(getRequestArgs());

        String chyba = null;
        String kodZDD = null;
        String vygenerovaneZDDUrl = null;
        String generovanoMsg = null;
        try {
            // The zalohy, type and series are read again rather than taken from the GET, so the
            // POST works on current data even if the records changed after the form was shown.
            final List<WSIdable> zalohy = evidence.readZalohyProZdd((WSIdable) instance, getRequestContext());
            final WSIdable typZDD = evidence.readTypDoklZDD(zalohy, getRequestContext());
            final WSIdable radaZDD = evidence.readRaduZDD(zalohy, typZDD, getRequestContext());
            zDDs = evidence.vytvorZDD((WSIdable) instance, zalohy, typZDD, radaZDD,
                    kodyZalohSClenenim, prenasetCisDosle,
                    getRequestContext()
            );
            // The created documents are linked through the FAKTURA_OUT evidence resource, so the
            // link points at that evidence and not at this one.
            final EvidenceResource zDDResource = EvidenceResourceMapping.REAL.getEvidenceForType(
                    companyResource, EvidenceType.FAKTURA_OUT, getSecurityContext(), ui
            );
            // Exactly one document yields its detail URI built from its numeric id, plus its kod
            // when it is WSKodable. Zero or two or more documents yield the FAKTURA_OUT list URI
            // and no kod.
            if (zDDs.size() == 1) {
                vygenerovaneZDDUrl =
                        zDDResource.getDetailURI(Integer.toString(zDDs.iterator().next().getId())).toString();
                final WSIdable zDD = zDDs.iterator().next();
                if (zDD instanceof WSKodable) {
                    kodZDD = ((WSKodable) zDD).getKod();
                }
            } else {
                vygenerovaneZDDUrl = zDDResource.getListURI().toString();
            }
            // A space is appended to the message, which sets it apart from text that follows it on
            // the page.
            generovanoMsg = evidence.getGenerovanoMessage((WSIdable) instance, zDDs, zalohy, getRequestContext()) + " ";
        } catch (WSBusinessException exc) {
            // A failure at any step leaves the later fields null. The page then renders the chyba
            // message, with no link and no message from the steps that never ran.
            chyba = exc.getLocalizedMessage();
        }

        final Map<String, Object> model = newFmModel();
        final Object it = new ActionDetail<>(this, getSecurityContext(), ui, request, httpRequest, httpResponse, httpHeaders, httpParams, id);
        model.put("it", it);

        model.put("chyba", chyba);
        model.put("kodZdd", kodZDD);
        model.put("vygenerovaneZDDUrl", vygenerovaneZDDUrl);
        model.put("generovanoMsg", generovanoMsg);

        return Response.ok().entity(new Viewable("/evidence/banka/vytvor-zdd", model)).build();
    }

    /**
     * Holds one empty ActionList per evidence type passed in, each built over that type's own
     * EvidenceResource. The rucni-parovani template can then fetch a list context per type through
     * getByEvidenceType.
     */
    public final class FakItByEt {
        /**
         * Keyed by EvidenceType. A type repeated in the input array replaces its earlier entry, so
         * each type has at most one value.
         */
        private final Map<EvidenceType, Object> fakItByEt = new HashMap<EvidenceType, Object>();

        /**
         * Being an inner class, it uses the outer resource's getCompanyResource and
         * getSecurityContext, so it has to be built inside a request handled by this resource.
         */
        public FakItByEt(EvidenceType[] evidenceProParovatelneFaktury, UriInfo ui, Request request,
                         HttpServletRequest httpRequest, HttpServletResponse httpResponse, HttpHeaders httpHeaders,
                         HttpParams httpParams) throws WSBusinessException, IOException {
            for (EvidenceType evidenceType : evidenceProParovatelneFaktury) {
                // The resource for each type is looked up by evidenceType.getPath() with the
                // current request context, then cast to EvidenceResource.
                EvidenceResource fakEr = (EvidenceResource) EvidenceResourceAccessor.REAL.get(getCompanyResource(), evidenceType.getPath(), ui,
                        getSecurityContext(), request, httpRequest, httpResponse, httpHeaders, httpParams
                );
                Object fakIt = new ActionList(fakEr, getSecurityContext(), ui, request, httpRequest, httpResponse,
                        httpHeaders, httpParams, new ListParameters(), null, 0L
                );
                fakItByEt.put(evidenceType, fakIt);
            }
            LOG.trace("Loaded fakItByEt: {}", fakItByEt);
        }

        /**
         * Returns null for any type that was not in the array given to the constructor.
         */
        public Object getByEvidenceType(EvidenceType evidenceType) {
            return fakItByEt.get(evidenceType);
        }
    }

    /**
     * Shows one page of candidates for this document together with the current state of
     * rucniParovani. JAX-RS maps a missing start to 0 and a missing ok to false, so a first visit
     * opens the first page with no confirmation.
     */
    @GET
    @Path("/{id}/rucni-parovani")
    @Produces("text/html")
    public Object rucniParovaniGetHtml(@QueryParam("ok") boolean rucniParovaniOk,
                                       @QueryParam("start") int pageStart,
                                       @PathParam("id") String id,
                                       @Context UriInfo ui,
                                       @Context Request request,
                                       @Context HttpServletRequest httpRequest,
                                       @Context HttpServletResponse httpResponse,
                                       @Context HttpHeaders httpHeaders,
                                       @Context HttpParams httpParams) throws WSBusinessException, IOException {
        LOG.debug("rucniParovaniGetHtml(rucniParovaniOk={}, pageStart={}, id={}, ui={}, request, httpRequest, httpResponse, httpHeaders, httpParams)", rucniParovaniOk, pageStart, id, ui);

        final Object instance = getInstanceObject(id, request, uriInfo, false);
        if (instance instanceof PermanentlyMoved) {
            return instance;
        }

        final BankaPokladnaEvidence evidence = getEv();
        evidence.assertSecuritySluzby(getRequestArgs());
        // evidenceProParovatelneFaktury decides which evidences supply candidates, and the same
        // array drives FakItByEt.
        final EvidenceType[] evidenceProParovatelneFaktury =
                evidence.evidenceProParovatelneFaktury((WSIdable) instance, getRequestArgs());
        // The page size is the literal 20, and the POST uses the same literal for rucniParovani.
        // Changing one without the other would make the shown page differ from the page processed
        // on submit.
        final BankaPokladnaEvidence.StavSparovani stav =
                evidence.aktualniStav((WSIdable) instance, pageStart, 20, getRequestArgs());

        // The pager uses the full candidate count from a separate query, so it spans all
        // candidates and not only the 20 loaded into stav.
        final Pagination pagination = prepareKandidatiNaUhraduPagination(pageStart, id, instance, evidence);

        final ActionDetail it =
                new ActionDetail<>(this, getSecurityContext(), ui, request, httpRequest, httpResponse, httpHeaders, httpParams, id);
        final FakItByEt fakItByEt = new FakItByEt(evidenceProParovatelneFaktury, ui, request, httpRequest,
                httpResponse, httpHeaders, httpParams
        );
        final Map<String, Object> model = newFmModel();
        model.put("it", it);
        model.put("fakItByEt", fakItByEt);
        model.put("stav", stav);
        model.put("pagination", pagination);
        model.put("rucniParovaniOk", rucniParovaniOk);

        addQueryToActionList(model, httpRequest);

        return Response.ok().entity(new Viewable("/evidence/banka/rucni-parovani", model)).build();
    }

    /**
     * Reads the form, one candidate per "kandidat_<id>" field, and its amount from the matching
     * "castka_<id>" field. It runs rucniParovani, then either re-renders with errors or redirects
     * back to the same page.
     */
    @POST
    @Path("/{id}/rucni-parovani")
    @Produces("text/html")
    public Object rucniParovaniPostHtml(@QueryParam("start") int pageStart,
                                        @PathParam("id") String id,
                                        @FormParam("zbytekZauctovat") boolean zbytekZauctovat,
                                        @Context Formats formats,
                                        @Context UriInfo ui,
                                        @Context Request request,
                                        @Context HttpServletRequest httpRequest,
                                        @Context HttpServletResponse httpResponse,
                                        @Context HttpHeaders httpHeaders,
                                        @Context HttpParams httpParams) throws WSBusinessException, IOException {
        LOG.debug("rucniParovaniPostHtml(pageStart={}, id={}, zbytekZauctovat={}, formats={}, ui={}, request, httpRequest, httpResponse, httpHeaders, httpParams)", pageStart, id, zbytekZauctovat, formats, ui);

        final Object instance = getInstanceObject(id, request, uriInfo, false);
        if (instance instanceof PermanentlyMoved) {
            return instance;
        }

        final BankaPokladnaEvidence evidence = getEv();
        evidence.assertSecuritySluzby(getRequestArgs());

        final Map<String, String> zadaneUhradyStr = new HashMap<String, String>();
        // Only the presence of a kandidat_ parameter counts, not its value. A field named
        // castka_<id> with no kandidat_<id> is ignored.
        for (Map.Entry<String, List<String>> entry : httpParams.entrySet()) {
            String name = entry.getKey();
            if (name.startsWith("kandidat_")) {
                String kandidatId = name.substring("kandidat_".length());
                String castka = httpParams.getFirst("castka_" + kandidatId);
                // All whitespace is removed before parsing, so "1 250,50" becomes "1250,50". A
                // missing amount field is stored as null and handled later as an empty amount.
                zadaneUhradyStr.put(kandidatId, castka != null ? castka.replaceAll("\\s","") : null);
            }
        }

        // -1 marks an error that is tied to no candidate, such as a bad id or a failure inside
        // rucniParovani. It is set to a real id only just before an amount error is thrown.
        int errorKandidatId = -1;
        boolean necoSparovano = false;
        String rucniParovaniNeuspesne = null;
        try {
            // Keys are parsed integers. For example, "kandidat_5" and "kandidat_05" both become 5,
            // and the amount read later in HashMap order replaces the earlier one.
            final Map<Integer, Double> uhrady = new HashMap<Integer, Double>();
            // The first bad entry throws and stops the loop. Because HashMap order is unspecified,
            // which of several bad entries gets reported is not fixed.
            for (Map.Entry<String, String> entry : zadaneUhradyStr.entrySet()) {
                String kandidatIdStr = entry.getKey();
                String castkaStr = entry.getValue();

                int kandidatId = 0;
                try {
                    kandidatId = Integer.parseInt(kandidatIdStr);
                } catch (NumberFormatException e) {
                    // The bundle message receives the raw id text, for example "abc" from a field
                    // named "kandidat_abc".
                    final String error = ((BankaPokladnaEvidence) getEvidence()).getBundleAccesor(getUserContext().getLangCode())
                            .getMessage("invalidInvoiceId", "Špatné ID faktury '%p'", kandidatIdStr);
                    throw new WSBusinessException(error, e);
                }

                double castka;
                try {
                    castka = parseDouble(formats, castkaStr);
                    // Zero is rejected after parsing, so "0", "0,00" or "-0" all fail with the
                    // zero message and mark that candidate.
                    if (castka == 0.0) {
                        errorKandidatId = kandidatId;
                        final String error = ((BankaPokladnaEvidence) getEvidence()).getBundleAccesor(getUserContext().getLangCode())
                                .getMessage("amountCantBeZero", "Částka úhrady nesmí být nulová");
                        throw new WSBusinessException(error);
                    } else {
                        uhrady.put(kandidatId, castka);
                    }
                } catch (AbstractEvidenceResource.LocalizedParseException e) {
                    errorKandidatId = kandidatId;
                    // A non-empty string that fails to parse gets the invalid-format message that
                    // quotes it. A null or empty string gets the amount-empty message instead.
                    if (castkaStr != null && !castkaStr.isEmpty()) {
                        final String error =
                                ((BankaPokladnaEvidence) getEvidence()).getBundleAccesor(getUserContext().getLangCode()).getMessage(
                                        "invalidAmountFormat", "Špatně zadaná částka, '%p' není číslo", castkaStr);
                        throw new WSBusinessException(error);
                    } else {
                        final String error = ((BankaPokladnaEvidence) getEvidence()).getBundleAccesor(getUserContext().getLangCode())
                                .getMessage("amountEmpty", "Špatně zadaná částka, musí být zadáno číslo");
                        throw new WSBusinessException(error);
                    }
                }
            }

            final BankaPokladnaEvidence.StavSparovani stav =
                    new BankaPokladnaEvidence.StavSparovani((WSIdable) instance, uhrady);
            // Matching runs only after every amount has parsed. The boolean result only decides
            // whether the redirect carries ok=true.
            necoSparovano =
                    evidence.rucniParovani(stav, zbytekZauctovat, pageStart, 20, getRequestArgs());
        } catch (WSBusinessException e) {
            rucniParovaniNeuspesne = e.getMessage();
        }

        // On failure the page is rebuilt as in the GET, with fresh stav and pagination from the
        // evidence. The submitted strings, zbytekZauctovat and errorKandidatId are added so the
        // template can show what the user typed and mark the offending candidate.
        if (rucniParovaniNeuspesne != null) {
            final EvidenceType[] evidenceProParovatelneFaktury =
                    evidence.evidenceProParovatelneFaktury((WSIdable) instance, getRequestArgs());
            final BankaPokladnaEvidence.StavSparovani stav =
                    evidence.aktualniStav((WSIdable) instance, pageStart, 20, getRequestArgs());

            final Pagination pagination = prepareKandidatiNaUhraduPagination(pageStart, id, instance, evidence);

            final ActionDetail it =
                    new ActionDetail<>(this, getSecurityContext(), ui, request, httpRequest, httpResponse, httpHeaders, httpParams, id);
            final FakItByEt fakItByEt = new FakItByEt(evidenceProParovatelneFaktury, ui, request, httpRequest,
                    httpResponse, httpHeaders, httpParams
            );
            final Map<String, Object> model = newFmModel();
            model.put("it", it);
            model.put("fakItByEt", fakItByEt);
            // The whitespace-stripped strings are passed back to the template instead of the
            // parsed doubles, so input that failed to parse can still be shown.
            model.put("zadaneUhrady", zadaneUhradyStr);
            model.put("zbytekZauctovat", zbytekZauctovat);
            model.put("errorKandidatId", errorKandidatId);
            model.put("stav", stav);
            model.put("pagination", pagination);
            model.put("rucniParovaniNeuspesne", rucniParovaniNeuspesne);

            addQueryToActionList(model, httpRequest);

            return Response.ok().entity(new Viewable("/evidence/banka/rucni-parovani", model)).build();
        } else {
            // The redirect keeps the start offset so the user returns to the same page of
            // candidates. ok=true is added only when rucniParovani reported that something was
            // matched, so a submit that matched nothing shows no confirmation.
            final UriBuilder b = myUriBuilder.fromPath("/c/{companyId}/{evidenceType}/{id}/rucni-parovani")
                    .queryParam("start", pageStart);
            if (necoSparovano) {
                b.queryParam("ok", true);
            }
            URI uri = b.buildFromEncoded(companyResource.getCompanyId(), getEvidenceName(), id);
            return Response.seeOther(uri).build();
        }
    }

    /**
     * Builds the pager for rucni-parovani from celkemKandidatuNaUhradu, the given start offset and
     * a URL template. Both the GET and the failed POST call it.
     */
    private Pagination prepareKandidatiNaUhraduPagination(int pageStart, String id, Object instance,
                                                          BankaPokladnaEvidence evidence) throws WSBusinessException {
        LOG.debug("prepareKandidatiNaUhraduPagination(pageStart={}, id={}, instance={}, evidence={})", pageStart, id, instance, evidence);

        final int celkemKandidatuNaUhradu =
                evidence.celkemKandidatuNaUhradu((WSIdable) instance, getRequestArgs());

        // The template URL is the detail URI of this id with "rucni-parovani" appended, so pager
        // links lead back to the GET handler above with their own start values.
        UriBuilder urlTemplate = myUriBuilder.fromUri(getDetailURI(id)).path("rucni-parovani");
        Pagination pagination = Pagination.from(celkemKandidatuNaUhradu, pageStart, urlTemplate);
        return pagination;
    }
}
