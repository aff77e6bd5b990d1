package cz.talretro.api;


/**
 * Evidence DefiniceUceluEvidence of the company engine.
 */
public interface DefiniceUceluEvidence extends Evidence<Object> {
}
