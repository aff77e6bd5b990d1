/*
 * Presents the signed-in user's companies as a CardDAV-style WebDAV collection, in which each
 * database the user can reach becomes an address book child. The nested adapter adds CardDAV
 * properties, DAV extensions and the REPORT method on top of the default WebDAV behaviour.
 * getWebDavList supplies the children, initWebDav hands the adapter to AbstractResource, and a GET
 * on a single company redirects to /c/{companyId}/adresar. The property, list and own-URI methods
 * read the principal's name, so they need an authenticated principal in the security context.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.freemarker.LangMethod;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.carddav.AddressBookHomeSet;
import cz.talretro.net.server.services.carddav.Addressbook;
import cz.talretro.net.server.services.carddav.CurrentUserPrincipal;
import cz.talretro.net.server.services.carddav.PrincipalURL;
import cz.talretro.net.server.services.carddav.WebDavObjHelper;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.WebDavObj;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import net.java.dev.webdav.jaxrs.xml.elements.Prop;
import net.java.dev.webdav.jaxrs.xml.elements.PropStat;
import net.java.dev.webdav.jaxrs.xml.elements.Status;
import net.java.dev.webdav.jaxrs.xml.properties.ResourceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contacts resource.
 */
@ImplicitProduces("text/html")
@XmlRootElement(name = "contacts")
public class ContactsResource extends AbstractResource<WebDavObj> implements Documentable, OwnUrlable {

    private static final Logger LOG = LoggerFactory.getLogger(ContactsResource.class);

    @Override
    public String getName() {
        return "!!!CardDav";
    }

    @Override
    public String getShortName() {
        return "users.goBack";
    }
    private class MyWebDavAdapter extends WebDavDefaultAdapter<WebDavObj> {
        public MyWebDavAdapter(AbstractResource<WebDavObj> r) {
            super(r, new LangMethod(null, null));
        }

        @Override
        public String getChildrenUrl(UriInfo ui, WebDavObj c) {
            // Each child links to its company's address book; a company code of ABC gives
            // /c/ABC/adresar/.
            return String.format("/c/%s/adresar/", c.getKod());
        }

        @Override
        public String getDavExtensions() {
            // The inherited extension list is extended, not replaced, so the CardDAV capabilities
            // are advertised next to the default ones.
            return super.getDavExtensions() + ", access-control, addressbook, extended-mkcol";
        }

        @Override
        public ResourceType getChildrenResourceType() {
            // Children are typed both as a plain WebDAV collection and as an address book.
            return new ResourceType(new net.java.dev.webdav.jaxrs.xml.elements.Collection(), new Addressbook());
        }

        @Override
        public String getAllowMethods() {
            return super.getAllowMethods() + ", REPORT";
        }

        @Override
        public void updateCollectionProps(Collection<Object> props) {
            super.updateCollectionProps(props);
            // Both properties point into the current user's tree. For the user name demo, the home
            // set is /u/demo/contacts/ and the principal is /u/demo/.
            props.add(new AddressBookHomeSet("/u/" + getSecurityContext().getUserPrincipal().getName() + "/contacts/"));
            props.add(new CurrentUserPrincipal("/u/" + getSecurityContext().getUserPrincipal().getName() + "/"));
        }

        @Override
        public void updatePropStats(Collection<PropStat> props) {
            super.updatePropStats(props);
            Collection<Object> pp = new ArrayList<Object>();
            // The principal URL gets its own PropStat with status 200 OK, added after the
            // inherited PropStats.
            pp.add(new PrincipalURL("/u/" + getSecurityContext().getUserPrincipal().getName() + "/contacts/"));
            props.add(new PropStat(new Prop(pp.toArray()), new Status(Response.Status.OK)));
        }
    }

    @Override
    protected WebDavAdapter<WebDavObj> initWebDav() {
        // The adapter is bound to this resource, so every URL it builds uses this resource's
        // security context.
        return new MyWebDavAdapter(this);
    }

    public ContactsResource(SecurityContext securityContext) {
        super(securityContext);
    }

    @Override
    public Collection<DataType> getSupportedFormats() {
        // A fresh mutable list is built on each call, so a caller can modify it without affecting
        // later calls.
        return new ArrayList<>(Arrays.asList(DataType.xml, DataType.json));
    }

    @GET
    public ContactsResource getXML() {
        // Returns the resource itself; with ImplicitProduces text/html, HTML requests are rendered
        // from this object.
        return this;
    }

    @Override
    public Collection<WebDavObj> getWebDavList() {

        // The cast assumes the principal is a TalreTroPrincipal; any other principal type throws
        // ClassCastException.
        final TalreTroPrincipal user = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
        // Only databases listed for this principal appear; an empty listing produces an empty
        // collection.
        Collection<DatabaseInfo> infos = DatabaseManagerFactory.instance().listServers(user);
        Collection<WebDavObj> list = new ArrayList<>();
        for (final DatabaseInfo info : infos) {
            // Each anonymous helper reads the name and code from its captured DatabaseInfo on
            // every call instead of copying them.
            list.add(new WebDavObjHelper() {

                @Override
                public String getNazev() {
                    return info.getNazev();
                }

                @Override
                public String getKod() {
                    return info.getKod();
                }
            });
        }
        return list;
    }

    @GET
    @Path("/{company}")
    public Response getResponse(@Context MyUriBuilder myUriBuilder, @PathParam("company") String companyId) {
        LOG.debug("getResponse(myUriBuilder, companyId={})", companyId);
        URI res = myUriBuilder.fromPath("/c/{companyId}/adresar").buildFromEncoded(companyId);
        // The redirect is temporary and marked no-cache, so clients come back to this URL instead
        // of caching the target.
        return Response.temporaryRedirect(res).cacheControl(CacheControl.valueOf("no-cache")).build();
    }

    @Override
    public URI getOwnURI(UriInfo ui) {
        // Matches the address book home set that the adapter advertises.
        return UriBuilder.fromPath("/u/" + getSecurityContext().getUserPrincipal().getName() + "/contacts/").buildFromEncoded();
    }
}
