package cz.talretro.net.server.services;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.BundleAccessor;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.ServerVariableAccessor;
import cz.talretro.net.server.ServerVariableAccessorImpl;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.error.ResourceNotFoundException;
import cz.talretro.net.server.services.writers.FreemarkerTemplateProvider;

import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraktní předek pro text/javascript šablony
 */
public abstract class AbstractSencha implements ServerVariableAccessor {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSencha.class);

    /** Sencha bundle, ve kterem se hledají resources */
    private final BundleAccessor bundleAccessor;

    /** Request context */
    private final SecurityContext securityContext;

    /**
     * Built in the constructor with this request's security context. Templates read variables
     * through the three methods below.
     */
    private final ServerVariableAccessor serverVariableAccessor;

    /**
     * Vrací litéru so jaka se budou zadavat soubory z prostředí pluginu. Např "js/wa"
     * @return prefix
     */
    public abstract String getPrefix();

    /**
     * Kostruktor pro bundle a security context
     * @param bundleAccessor pro resources
     * @param securityContext security context požadavku
     */
    public AbstractSencha(BundleAccessor bundleAccessor, SecurityContext securityContext) {
        this.bundleAccessor = bundleAccessor;
        this.securityContext = securityContext;
        serverVariableAccessor = new ServerVariableAccessorImpl(DatabaseManagerFactory.instance().getVariables(), securityContext);
    }

    /**
     * Kostruktor pro locale a security context
     * @param locale loale
     * @param securityContext security context požadavku
     */
    public AbstractSencha(Locale locale, SecurityContext securityContext) {
        // The bundle is chosen by locale and then handled the same as in the bundle constructor.
        this(CompanyManager.instance().getBundleAccessor(locale), securityContext);
    }

    /**
     * Převede cestu z http url požadavku na cestu k {@code FreemarkerTemplate}
     * @param name cesta z http url
     * @return cesta k {@code FreemarkerTemplate}
     */
    protected String resolveTemplate(String name) {
        // rozdělím předponu směru a název požadovaného souboru
        int lastSlashPos = name.lastIndexOf('/');
        String ftlPath;
        String ftlName;
        // "a/b/view" splits into path "a/b/" and name "view". A name with no slash has an empty
        // path.
        if (lastSlashPos != -1) {
            ftlPath = name.substring(0, lastSlashPos + 1);
            ftlName = name.substring(lastSlashPos + 1);
        } else {
            ftlPath = "";
            ftlName = name;
        }

        // With prefix "js/wa", "a/b/view" becomes "/js/wa/a/b/sencha-view". With an empty prefix
        // it becomes "/a/b/sencha-view", without a double slash.
        StringBuilder template = new StringBuilder();
        template.append('/').append(getPrefix());
        if (!getPrefix().isEmpty()) {
            template.append('/');
        }
        template.append(ftlPath).append("sencha-").append(ftlName);

        // getFile treats a null result as not found.
        return FreemarkerTemplateProvider.resolveTemplate(template.toString());
    }

    /**
     * "/All" is served as the file "all", so it resolves to a "sencha-all" template. As a literal
     * path, it takes precedence over the catch-all pattern below.
     */
    @Path("/All")
    @Produces("text/javascript")
    @GET
    public Response getAll() {
        return getFile("all");
    }

    @Path("/{file: .*}")
    @Produces("text/javascript")
    @GET
    public Response getFile(@PathParam("file") String file) {
        // The guard skips String.format when trace logging is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getFile(%s)", file));
        }
        // Throws ResourceNotFoundException instead of rendering when no template matches.
        String realPath = resolveTemplate(file);
        if (realPath == null) {
            throw new ResourceNotFoundException(file);
        }
        // This instance is the template model, so templates can reach getBundleAccessor and the
        // variable methods.
        return Response
                .ok()
                .variant(JerseyConfig.JAVASCRIPT_VARIANT)
                .entity(new Viewable(realPath, this))
                .build();
    }

    public BundleAccessor getBundleAccessor() {
        return bundleAccessor;
    }

    /**
     * Vraci {@link SecurityContext} implementace javax.ws.rs api
     * @return SecurityContext
     */
    protected SecurityContext getSecurityContext() {
        return securityContext;
    }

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
}
