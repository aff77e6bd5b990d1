package cz.talretro.api;


/**
 * Evidence AutomationTypeEvidence of the company engine.
 */
public interface AutomationTypeEvidence extends Evidence<Object> {
}
