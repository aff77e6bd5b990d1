/*
 * Extends the generic evidence resource only to offer iCalendar in addition to the inherited
 * formats.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.service.WSBusinessException;
import cz.talretro.net.server.services.EvidenceResource;

import java.util.Collection;

/**
 * Servisa pro události adresáře...
 */
@ImplicitProduces("text/html;qs=5")
public class AdrEventEvidence extends EvidenceResource
{
    /**
     * Adds icalendar to the collection returned by the superclass and returns that same
     * collection.
     */
    @Override
    public Collection<DataType> getSupportedFormats() throws WSBusinessException
    {
        Collection<DataType> sf = super.getSupportedFormats();
        sf.add(DataType.icalendar);
        return sf;
    }
}
