package cz.talretro.api;


/**
 * Parameters carried by an asynchronous event to its handler in the engine.
 */
public interface AsyncEventParameters {
}
