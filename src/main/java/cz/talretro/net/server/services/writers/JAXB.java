/*
 * Supplies a JAXBContext for classes being marshalled. It combines a WebDavContextResolver, built
 * once for a fixed set of CardDAV element classes, with a per-class cache. getJAXBContext checks
 * the cache first, then the resolver, and only then creates a new context bound to that single
 * class. All cache access is synchronized on the map.
 */
package cz.talretro.net.server.services.writers;

import cz.talretro.net.server.services.carddav.AddressBookHomeSet;
import cz.talretro.net.server.services.carddav.AddressDataType;
import cz.talretro.net.server.services.carddav.Addressbook;
import cz.talretro.net.server.services.carddav.CurrentUserPrincipal;
import cz.talretro.net.server.services.carddav.PrincipalURL;
import cz.talretro.net.server.services.carddav.SupportedAddressData;
import cz.talretro.net.server.services.carddav.SupportedReport;
import cz.talretro.net.server.services.carddav.SupportedReportSet;

import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import net.java.dev.webdav.jaxrs.xml.WebDavContextResolver;

final public class JAXB {
    /**
     * Keys are held weakly, so an entry can disappear once its class is no longer strongly
     * reachable; only contexts made by JAXBContext.newInstance are stored here.
     */
    private static final Map<Class, JAXBContext> JAXB_CONTEXTS = new WeakHashMap<Class, JAXBContext>();
    private final static WebDavContextResolver WEB_DAV_CONTEXT;
    static {
        try {
            // A JAXBException here becomes a RuntimeException during class initialization, so the
            // JAXB class cannot be used at all afterwards.
            WEB_DAV_CONTEXT = new WebDavContextResolver(CurrentUserPrincipal.class,
                    SupportedAddressData.class, AddressDataType.class, PrincipalURL.class,
                    Addressbook.class, AddressBookHomeSet.class, SupportedReportSet.class,
                    SupportedReport.class);
        } catch (JAXBException e) {
            throw new RuntimeException("Could not initialize the WebDavContextResolver.", e);
        }
    }

    private JAXB() {
    }

    public static JAXBContext getJAXBContext(Class type) throws JAXBException {
        synchronized (JAXB_CONTEXTS) {
            JAXBContext cached = JAXB_CONTEXTS.get(type);
            if (cached == null) {
                // Contexts from the resolver are not cached, so the resolver is asked again on
                // every call for those classes.
                cached = WEB_DAV_CONTEXT.getContext(type);
                if (cached == null) {
                    cached = JAXBContext.newInstance(type);
                    JAXB_CONTEXTS.put(type, cached);
                }
            }
            return cached;
        }
    }
}
