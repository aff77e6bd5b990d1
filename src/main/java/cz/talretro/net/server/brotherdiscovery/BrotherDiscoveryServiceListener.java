package cz.talretro.net.server.brotherdiscovery;

public interface BrotherDiscoveryServiceListener
{
    /**
     * Tato událost je vyvolaná až po inicializaci mechanického kódu discovery.
     */
    void serviceStarted();
}
