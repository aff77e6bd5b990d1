package cz.talretro.net.server.http.error;

/**
 * Marker interface for exceptions that are ignored in Fixopia.
 */
public interface FixopiaIgnoredException {
}
