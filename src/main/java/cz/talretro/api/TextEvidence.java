package cz.talretro.api;


/**
 * Evidence TextEvidence of the company engine.
 */
public interface TextEvidence extends Evidence<Object> {
}
