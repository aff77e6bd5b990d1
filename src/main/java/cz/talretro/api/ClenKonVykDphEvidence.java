package cz.talretro.api;


/**
 * Evidence ClenKonVykDphEvidence of the company engine.
 */
public interface ClenKonVykDphEvidence extends Evidence<Object> {
}
