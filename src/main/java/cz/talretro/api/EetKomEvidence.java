package cz.talretro.api;


/**
 * Evidence EetKomEvidence of the company engine.
 */
public interface EetKomEvidence extends Evidence<Object> {
}
