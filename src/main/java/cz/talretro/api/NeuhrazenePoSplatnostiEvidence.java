/*
 * Counterpart of NeuhrazenePoSplatnosti2Evidence whose generator takes only idFaktury, without
 * idUhrady, plus the same nullable mesic, ctvrtleti, rok and koeficient.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence NeuhrazenePoSplatnostiEvidence of the company engine.
 */
public interface NeuhrazenePoSplatnostiEvidence extends NeuhrazenePoSplatnostiAbstractEvidence {

	GenerovaniPomDoklPoSplatnosti generujNeuhrFakVraceniDph(Long idFaktury, Integer mesic, Integer ctvrtleti, Integer rok, Double koeficient, RequestArgs args) throws WSBusinessException;
}
