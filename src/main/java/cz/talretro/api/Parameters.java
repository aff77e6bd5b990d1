package cz.talretro.api;

import java.io.Serializable;

/**
 * One group of parameters of an evidence call (list, detail, format, XML, report), kept in a
 * {@link ParametersHolder} by its class. Each implementation has a no-argument constructor that
 * gives the defaults.
 */
public interface Parameters extends Serializable {
}
