/*
 * Issued-invoice resource that keeps the inherited invoice endpoints but widens the formats
 * offered for a single record's detail.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.DataType;
import cz.talretro.api.FakturaEvidence;
import cz.talretro.service.WSBusinessException;

import java.util.Collection;

public class FakturaVydanaEvidenceResource<E extends FakturaEvidence> extends FakturaEvidenceResource<E> {

    @Override
    public Collection<DataType> getDetailSupportedFormats() throws WSBusinessException {
        // Takes the parent's collection and appends isdocx and peppol, so that collection must
        // accept add or this throws.
        Collection<DataType> sf = super.getDetailSupportedFormats();
        sf.add(DataType.isdocx);
        sf.add(DataType.peppol);
        return sf;
    }

}
