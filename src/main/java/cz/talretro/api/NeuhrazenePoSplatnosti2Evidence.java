/*
 * Adds one generator that takes idFaktury and idUhrady as Long, nullable mesic, ctvrtleti and rok,
 * and a Double koeficient, and returns GenerovaniPomDoklPoSplatnosti.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence NeuhrazenePoSplatnosti2Evidence of the company engine.
 */
public interface NeuhrazenePoSplatnosti2Evidence extends NeuhrazenePoSplatnostiAbstractEvidence {

	GenerovaniPomDoklPoSplatnosti generujNeuhrFakUplatneniDph(Long idFaktury, Long idUhrady, Integer mesic, Integer ctvrtleti, Integer rok, Double koeficient, RequestArgs args) throws WSBusinessException;
}
