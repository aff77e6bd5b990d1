/*
 * Extends the generic evidence resource only to add iCalendar to list output; detail formats are
 * inherited unchanged.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.service.WSBusinessException;
import cz.talretro.net.server.services.EvidenceResource;

import java.util.Collection;

/**
 * Servisa pro faktury přijaté...
 */
@ImplicitProduces("text/html;qs=5")
public class InvoiceInEvidence extends EvidenceResource
{
    /**
     * Adds icalendar to the list formats returned by the superclass and returns that same
     * collection.
     */
    @Override
    public Collection<DataType> getListSupportedFormats() throws WSBusinessException
    {
    	Collection<DataType> sf = super.getListSupportedFormats();
        sf.add(DataType.icalendar);
        return sf;
    }
}
