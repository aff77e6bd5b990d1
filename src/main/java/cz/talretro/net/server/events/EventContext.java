/*
 * Immutable description of whom an event runs for: instance, company, user and locale, with
 * instance and company also exposed as InstanceCompanyKeys. The second constructor derives the
 * instance from a host address through the cloud instance registry.
 */
package cz.talretro.net.server.events;

import cz.talretro.api.HostAndPort;
import cz.talretro.api.InstanceCompanyKeys;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.InstanceRegistry;

import java.util.Locale;

public final class EventContext implements InstanceCompanyKeys {

   public final String instance, company, user;

   public final Locale locale;

   public EventContext(final String instance, final String company,
         final String user, final Locale locale) {
      this.instance = instance;
      this.company = company;
      this.user = user;
      this.locale = locale;
   }

   /**
    * The instance stays null when there is no instance registry or the host is null; otherwise it
    * is whatever findByAddress returns.
    */
   public EventContext(HostAndPort currentHost, final String company,
         final String user, final Locale locale) {
       String instance = null;

       InstanceRegistry instanceRegistry = Cloud.instanceRegistry();
       if (instanceRegistry != null && currentHost != null) {
           instance = instanceRegistry.findByAddress(currentHost);
       }

       this.instance = instance;
        this.company = company;
        this.user = user;
        this.locale = locale;
    }

    @Override
    public String getInstanceId() {
        return this.instance;
    }

    @Override
    public String getCompanyId() {
        return this.company;
    }
}
