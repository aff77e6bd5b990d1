package cz.talretro.net.server.services;

import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.ServerVariableAccessor;
import cz.talretro.net.server.ServerVariableAccessorImpl;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.freemarker.LangMethod;
import cz.talretro.net.server.services.carddav.REPORT;
import cz.talretro.vo.WebDavObj;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import net.java.dev.webdav.jaxrs.methods.PROPFIND;

/**
 * Abstraktní předek pro implementaci rest serveru.
 */
public abstract class AbstractResource<T extends WebDavObj> implements Documentable, OwnUrlable, ServerVariableAccessor {

    /**
     * Created lazily by getAdapter, never in a constructor.
     */
    private WebDavAdapter<T> adapter;

    private SecurityContext securityContext;

    private ServerVariableAccessor serverVariableAccessor;

    /**
     * Podpora pro webDav.
     * @return WebDavAdapter
     */
    protected WebDavAdapter<T> initWebDav() {
        // Subclasses override this to change WebDAV behaviour, since options, report and propfind
        // are final. The adapter receives this instance.
        return new WebDavDefaultAdapter<T>(this, new LangMethod(null,null));
    }

    /**
     * Vraci instanci webDav adapteru, vytvořenou až při prvním použití.
     * @return WebDavAdapter
     */
    private WebDavAdapter<T> getAdapter() {
        // Deferred to the first WebDAV request so that initWebDav does not run during
        // construction, before subclass fields are set.
        if (adapter == null) {
            adapter = initWebDav();
        }
        return adapter;
    }


    /**
     * Empty constructor
     */
    public AbstractResource() {}

    /**
     * Konstruktor s uloženým {@link SecurityContext}
     */
    public AbstractResource(SecurityContext securityContext) {
        this.securityContext = securityContext;
        serverVariableAccessor = new ServerVariableAccessorImpl(DatabaseManagerFactory.instance().getVariables(), securityContext);
    }

    /**
     * Metoda volaná v případě, že klient požádá o popis služeb.
     * @return Response
     */
    @OPTIONS
    public final Response options() {
        return getAdapter().options();
    }

    /**
     * Metoda volaná při podpoře carddav.
     * @return Response
     */
    @REPORT
    public final Response report() {
        return getAdapter().report();
    }

    /**
     * Metoda volaná v případě, že klient požádá o popis vlastností.
     * @param uriInfo UriInfo
     * @param depth Depth
     * @param providers Providers
     * @param httpHeaders HttpHeaders
     * @return Response
     * @throws IOException In some situations
     */
    @PROPFIND
    public final Response propfind(@Context UriInfo uriInfo, @DefaultValue("infinity") @HeaderParam("Depth") String depth, @Context Providers providers, @Context HttpHeaders httpHeaders) throws IOException {
        // A missing Depth header is treated as "infinity".
        return getAdapter().propfind(uriInfo, depth, providers, httpHeaders);
    }

    /**
     * Vraci zdroj pro webdab.
     * @return Collection<T>
     */
    public abstract Collection<T> getWebDavList();

    /**
     * Returns {@link SecurityContext}
     *
     * @return SecurityContext
     */
    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    /**
     * Only the SecurityContext constructor sets the accessor. With the empty constructor, these
     * three methods throw NullPointerException.
     */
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

    /**
     * Vrací implicitní nastavení experidace  = nyní + 1 týden
     * @return datum expirace
     */
    protected Date getDefaultExpiration() {
        // Seven calendar days in the system time zone. Across a daylight saving change the span is
        // 7 days at the same local time, not exactly 168 hours.
        return Date.from(ZonedDateTime.now().plusDays(7L).toInstant());
    }
}
