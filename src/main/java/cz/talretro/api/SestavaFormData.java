package cz.talretro.api;


/**
 * Data of the forms of a report (sestava) for the web form; implemented by the company engine and
 * written as XML/JSON.
 */
public interface SestavaFormData {
}
