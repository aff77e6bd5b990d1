/*
 * JAX-RS sub-resource serving the Sencha front end of one company. Three GET endpoints render view
 * templates with this object as the model. A fourth endpoint streams asset files from a
 * per-company folder under the developer directory. The model getters all delegate to the wrapped
 * AbstractCompanyResource, which supplies company id, user context, name, evidence list and
 * license group.
 */
package cz.talretro.net.server.services.sencha;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.UserContext;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.MyUriConnegFilter;
import cz.talretro.net.server.services.AbstractCompanyResource;
import cz.talretro.net.server.services.AbstractSencha;
import cz.talretro.net.server.services.data.EvidenceDescriptors;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.util.GuessContentType;
import cz.talretro.util.WSStreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

public class CompanySencha extends AbstractSencha implements Companyable, UserContextable {
    private AbstractCompanyResource companyResource;

    @Override
    public String getPrefix() {
        // Empty prefix, unlike the "evidence" prefix used by EvidenceSencha.
        return "";
    }

    public CompanySencha(AbstractCompanyResource companyResource, SecurityContext securityContext) {
        // The bundle accessor is taken from the company resource, so both share the same texts.
        super(companyResource.getBundleAccessor(), securityContext);

        this.companyResource = companyResource;
    }

    @Path("/mobile")
    @Produces("text/html")
    @GET
    public Response getSenchaMobile() {
        // Passing this as the model lets the template call getName, getEvidenceList and
        // getHasDashboard.
        return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(new Viewable("/sencha-app", this)).build();
    }
    @Path("/web")
    @Produces("text/html")
    @GET
    public Response getSenchaWeb() {
        return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(new Viewable("/sencha-web", this)).build();
    }

    @Path("/classes")
    @Produces("text/javascript")
    @GET
    public Response getSenchaClasses() {
        return Response.ok().variant(JerseyConfig.JAVASCRIPT_VARIANT).entity(new Viewable("/sencha-classes", this)).build();
    }

    @Path("/assets/{path: .*}")
    @GET
    public Response getSenchaStaticHtml(@Context HttpServletResponse rawResponse) {
        // The relative asset path is cut out of the original request path. For example, with
        // company id "demo", "/c/demo/sencha/assets/img/logo.png" becomes "img/logo.png".
        String path = MyUriConnegFilter.getOriginalPath().replace("/c/" + getCompanyId() + "/sencha/assets/", "");

        // Any path containing ".." is answered with 400 before the file system is consulted.
        if (path.contains("..")) {
            return Response.status(Response.Status.BAD_REQUEST).header("X-FlexiBee-Message", "Go fuck yourself!").build();
        }

        String developerDirectory = DatabaseManagerFactory.instance().getServerConfiguration().getDeveloperDirectory();
        String instanceId = DatabaseManagerFactory.instance().getCentralServerDatabase().getInstanceId();
        String companyId = getCompanyId();

        // Builds developerDirectory/instanceId/companyId/assets/path with separators converted.
        // For example, "dev", "i1", "demo" and "img/logo.png" give
        // "dev/i1/demo/assets/img/logo.png" on a system whose separator is "/".
        String absolutePath = developerDirectory + File.separator + instanceId + File.separator + companyId + File.separator + "assets" + File.separator + path.replace("/", File.separator);

        File f = new File(absolutePath);
        if (f.exists()) {
            try {
                // Status, content type and body are written straight to the servlet response, with
                // the content type guessed from the file.
                rawResponse.setStatus(Response.Status.OK.getStatusCode());
                rawResponse.setContentType(GuessContentType.forFile(f));

                InputStream in = new FileInputStream(f);

                WSStreamUtil.copy(in, rawResponse.getOutputStream());

                // Null is returned because the body has already been written to the raw response.
                return null;
            } catch (IOException e) {
                // Read or write failures are rethrown unchecked, since the method declares no
                // checked exceptions.
                throw new RuntimeException(e);
            }
        } else {
            // A missing file gives 404 with no body.
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    public AbstractCompanyResource getCompanyResource() {
        return companyResource;
    }

    @Override
    public String getCompanyId() {
        return companyResource.getCompanyId();
    }

    @Override
    public UserContext getUserContext() {
        return companyResource.getUserContext();
    }

    public String getName() {
        return companyResource.getName();
    }

    public EvidenceDescriptors getEvidenceList() {
        return getCompanyResource().getEvidenceList();
    }

    public boolean getHasDashboard() {
        // The dashboard flag comes from the license helper for the company's CS group, not from
        // the company resource itself.
        return CsLicenseHelper.instance(getCompanyResource().getCompanyIdCsSkupina()).getDashboardEnabled();
    }
}
