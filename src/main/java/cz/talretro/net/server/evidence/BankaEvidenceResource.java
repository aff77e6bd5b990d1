/*
 * Adds loading of bank statements to a bank evidence resource: toolbar entries for uploading a
 * statement file and for online loading, and the JAX-RS endpoints those entries open. Each
 * endpoint looks up the bank-account evidence resource through EvidenceResourceMapping.REAL and
 * hands the loading to BankovniUcetEvidence, while this resource's own evidence checks the
 * services permission through assertSecuritySluzby. GET shows the upload page. The multipart POST
 * redirects back to it with ok=true on success, or shows the same template again with the errors.
 * Online loading answers HTML with the result as text, or XML/JSON through
 * BankovniUcetEvidenceResource.getImportResult.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;
import com.sun.jersey.multipart.FormDataParam;

import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.BankaPokladnaEvidence;
import cz.talretro.api.BankovniUcetEvidence;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.net.server.action.ActionList;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.EvidenceResourceMapping;
import cz.talretro.net.server.services.data.ToolBarDescriptor;
import cz.talretro.net.server.services.data.ToolBarDescriptors;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.vo.WSIdable;

import java.io.File;
import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@ImplicitProduces(MediaType.TEXT_HTML)
public class BankaEvidenceResource<E extends BankaPokladnaEvidence> extends BankaPokladnaEvidenceResource<E> {

  /**
   * Extends the inherited toolbar list. Both entries need the services permission and create
   * rights on this evidence. The online entry also needs the bank-account evidence to allow online
   * loading. So the upload entry can appear without the online one, but the online one never
   * appears alone.
   */
  @Override
  public ToolBarDescriptors getToolBars(Object instance) throws WSBusinessException {
    ToolBarDescriptors toolbars = super.getToolBars(instance);
    if (getEv().getCanSluzby(getRequestArgs()) && getEv().canCreate(requestArgs)) {
      BundleAccessor ba = getEv().getBundleAccesor(getUserContext().getLangCode());
      toolbars.getList().add(new ToolBarDescriptor("nacteni-vypisu", ba.getActionTitle("nactiVypis"),
          ActionMakesSense.WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT, true, null, getToolbarUrlPrefix(null),
          "/nacteni-vypisu", false).withIsService(ActionDescriptorIsService.YES));
      // The bank-account resource is looked up only after the first check passes, so no lookup
      // happens for users without those rights.
      EvidenceResource<BankovniUcetEvidence> bankovniUcetResource = EvidenceResourceMapping.REAL.getEvidenceForType(companyResource, EvidenceType.BANKOVNI_UCET,
          getSecurityContext(), uriInfo);
      if (bankovniUcetResource.getEv().getCanNacistVypisyOnline(getRequestArgs())) {
        toolbars.getList().add(new ToolBarDescriptor("nacteni-vypisu-online", ba.getActionTitle("nactiVypisOnline"),
            ActionMakesSense.WITH_OR_WITHOUT_INSTANCE_AND_NOT_IN_EDIT, true, null, getToolbarUrlPrefix(null),
            "/nacteni-vypisu-online", false).withIsService(ActionDescriptorIsService.YES));
      }
    }
    return toolbars;
  }

  /**
   * Shows the upload page. The ok query parameter is set to true by the redirect in
   * nactiBankovniVypis after a successful load, and it defaults to false when missing. The
   * template gets two ActionLists built with empty ListParameters: "it" for this resource and
   * "bankovniUcetIt" for the bank-account resource, which the template can use to offer the
   * accounts.
   */
  @GET
  @Path("/nacteni-vypisu")
  @Produces(MediaType.TEXT_HTML)
  public Object getHtml(@QueryParam("ok") boolean vypisNactenOk, @Context Request request,
      @Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse, @Context HttpHeaders httpHeaders,
      @Context HttpParams httpParams) throws WSBusinessException {
    EvidenceResource<BankovniUcetEvidence> bankovniUcetResource = EvidenceResourceMapping.REAL.getEvidenceForType(companyResource, EvidenceType.BANKOVNI_UCET,
        getSecurityContext(), uriInfo);
    getEv().assertSecuritySluzby(getRequestArgs());
    Map<String, Object> model = newFmModel();
    ActionList it = new ActionList(this, getSecurityContext(), uriInfo, request, httpRequest, httpResponse, httpHeaders, httpParams, new ListParameters(),
        null, 0L);
    ActionList bankovniUcetIt = new ActionList(bankovniUcetResource, getSecurityContext(), uriInfo, request, httpRequest, httpResponse, httpHeaders, httpParams,
        new ListParameters(), null, 0L);
    model.put("it", it);
    model.put("bankovniUcetIt", bankovniUcetIt);
    model.put("vypisNactenOk", vypisNactenOk);
    return Response.ok().entity(new Viewable("/evidence/bankovni-ucet/nacteni-vypisu", model)).build();
  }

  /**
   * Loads an uploaded statement file into the bank account whose id comes in the form.
   * lzeNacistVypis returns a reason string when loading is not allowed and null when it is.
   * nactiVypis runs only in the null case.
   */
  @POST
  @Path("/nacteni-vypisu")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.TEXT_HTML)
  public Object nactiBankovniVypis(@FormDataParam("file") File uploaded, @FormDataParam("bankovniUcet") Long bankovniUcetId, @Context Request request,
      @Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse, @Context HttpHeaders httpHeaders,
      @Context HttpParams httpParams, @Context MyUriBuilder myUriBuilder) throws WSBusinessException {
    EvidenceResource<BankovniUcetEvidence> bankovniUcetResource = EvidenceResourceMapping.REAL.getEvidenceForType(companyResource, EvidenceType.BANKOVNI_UCET,
        getSecurityContext(), uriInfo);
    BankovniUcetEvidence bankovniUcetEvidence = bankovniUcetResource.getEv();
    // Only assigned inside the try; the code after the finally is reached only when the try ends
    // normally, so it is always set there.
    String nelzeNacistVypis;
    BankovniUcetEvidence.NacteniVypisuInfos nacteniVypisuNeuspesne = null;
    try {
      getEvidence().assertSecuritySluzby(getRequestArgs());
      WSIdable instance = (WSIdable) bankovniUcetEvidence.getItem(getRequestArgs(), bankovniUcetId, DataType.object, new ParametersHolder());
      nelzeNacistVypis = bankovniUcetEvidence.lzeNacistVypis(instance, getRequestArgs());
      if (nelzeNacistVypis == null) {
        // A result with actual errors is failure information that the form page shows.
        nacteniVypisuNeuspesne = bankovniUcetEvidence.nactiVypis(instance, uploaded, getRequestArgs());
      }
    }
    finally {
      // Runs whether loading succeeds, is refused or throws, so the uploaded file does not stay on
      // disk; it is null when the form sent no file part.
      if (uploaded != null) {
        uploaded.delete();
      }
    }
    // Counts as success when loading was allowed and nactiVypis returned either null or infos
    // whose hasActualErrors() is false; an allowed load that returns infos with actual errors goes
    // to the else branch.
    if (nelzeNacistVypis == null && (nacteniVypisuNeuspesne == null || !nacteniVypisuNeuspesne.hasActualErrors())) {
      // redirect
      URI uri = myUriBuilder.fromPath("/c/{companyId}/{evidenceType}/nacteni-vypisu").queryParam("ok", true)
          .buildFromEncoded(companyResource.getCompanyId(), getEvidenceName());
      // A 303 redirect to getHtml for this company and evidence, with ok=true, so reloading the
      // result page does not send the file again.
      return Response.seeOther(uri).build();
    }
    else {
      // The failure path shows the same template as getHtml. It keeps the chosen account id as
      // vybranyBankovniUcet and adds either the refusal reason or the failed infos; vypisNactenOk
      // is not set here.
      Map<String, Object> model = newFmModel();
      ActionList it = new ActionList(this, getSecurityContext(), uriInfo, request, httpRequest, httpResponse, httpHeaders, httpParams, new ListParameters(),
          null, 0L);
      ActionList bankovniUcetIt = new ActionList(bankovniUcetResource, getSecurityContext(), uriInfo, request, httpRequest, httpResponse, httpHeaders, httpParams,
          new ListParameters(), null, 0L);
      model.put("it", it);
      model.put("bankovniUcetIt", bankovniUcetIt);
      model.put("vybranyBankovniUcet", bankovniUcetId);
      model.put("nelzeNacistVypis", nelzeNacistVypis);
      model.put("nacteniVypisuNeuspesne", nacteniVypisuNeuspesne);
      return Response.ok().entity(new Viewable("/evidence/bankovni-ucet/nacteni-vypisu", model)).build();
    }
  }

  /**
   * Shows the online-loading page after the permission check; only this resource's ActionList goes
   * into the model.
   */
  @GET
  @Path("/nacteni-vypisu-online")
  @Produces(MediaType.TEXT_HTML)
  public Object nactiOnlineVypisyGetHtml(@Context Request request, @Context HttpServletRequest httpRequest,
      @Context HttpServletResponse httpResponse, @Context HttpHeaders httpHeaders, @Context HttpParams httpParams) throws WSBusinessException {
    getEv().assertSecuritySluzby(getRequestArgs());
    Map<String, Object> model = newFmModel();
    ActionList it = new ActionList(this, getSecurityContext(), uriInfo, request, httpRequest, httpResponse, httpHeaders, httpParams, new ListParameters(),
        null, 0L);
    model.put("it", it);
    return Response.ok().entity(new Viewable("/evidence/banka/nacteni-vypisu-online", model)).build();
  }

  /**
   * HTML variant of online loading. The result is put into the model as String.valueOf(log), so a
   * null result shows up as the text "null".
   */
  @POST
  @Path("/nacteni-vypisu-online")
  @Produces(MediaType.TEXT_HTML)
  public Object nactiOnlineVypisyPostHtml(@Context Request request, @Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse,
      @Context HttpHeaders httpHeaders, @Context HttpParams httpParams, @Context MyUriBuilder myUriBuilder) throws WSBusinessException {
    Object log = nactiOnlineVypisy();
    ActionList it = new ActionList(this, getSecurityContext(), uriInfo, request, httpRequest, httpResponse, httpHeaders, httpParams, new ListParameters(),
        null, 0L);
    Map<String, Object> model = newFmModel();
    model.put("it", it);
    model.put("vysledekOnlineNacitani", String.valueOf(log));
    return Response.ok().entity(new Viewable("/evidence/banka/nacteni-vypisu-online", model)).build();
  }

  /**
   * Shared by the HTML, POST and PUT variants: it checks the services permission on this evidence
   * before the bank-account evidence loads statements online.
   */
  @SuppressWarnings("unchecked")
  private BankovniUcetEvidence.NacteniVypisuInfos nactiOnlineVypisy() throws WSBusinessException {
    EvidenceResource<BankovniUcetEvidence> bankovniUcetResource = EvidenceResourceMapping.REAL.getEvidenceForType(companyResource, EvidenceType.BANKOVNI_UCET,
        getSecurityContext(), uriInfo);
    BankovniUcetEvidence bankovniUcetEvidence = bankovniUcetResource.getEv();
    getEvidence().assertSecuritySluzby(getRequestArgs());
    return bankovniUcetEvidence.nactiVypisyOnline(getRequestArgs());
  }

  @POST
  @Path("/nacteni-vypisu-online")
  @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript" })
  public Object nactiOnlineVypisyPost(@Context Request request, @Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse,
      @Context HttpHeaders httpHeaders, @Context HttpParams httpParams, @Context MyUriBuilder myUriBuilder) throws WSBusinessException {
    return nactiOnlineVypisy(request, httpRequest, httpResponse, httpHeaders, httpParams, myUriBuilder);
  }

  /**
   * getJsonOrXmlType picks JSON or XML from the request, and getImportResult writes the loading
   * infos in that format.
   */
  @PUT
  @Path("/nacteni-vypisu-online")
  @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript" })
  public Object nactiOnlineVypisy(@Context Request request, @Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse,
      @Context HttpHeaders httpHeaders, @Context HttpParams httpParams, @Context MyUriBuilder myUriBuilder) throws WSBusinessException {
    BankovniUcetEvidence.NacteniVypisuInfos infos = nactiOnlineVypisy();
    return BankovniUcetEvidenceResource.getImportResult(infos, ImportResultWriter.getJsonOrXmlType(request));
  }

}
