package cz.talretro.api;


/**
 * Data of a statutory form (VAT return, control statement) for the web form; implemented by the
 * company engine and written as XML/JSON.
 */
public interface FormData {
}
