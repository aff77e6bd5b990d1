/*
 * Keeps one HostAndPort per thread, which get returns once set has stored it; threads started
 * later inherit the value present when they are created.
 */
package cz.talretro.net.server;

import cz.talretro.api.HostAndPort;

/**
 * Thread-local holder of the current HostAndPort, inherited by child threads.
 */
public final class CurrentHostAndPort {

    private CurrentHostAndPort() {
    }

    private static final InheritableThreadLocal<HostAndPort> HOST_AND_PORT_THREAD_LOCAL = new InheritableThreadLocal<>();

    public static HostAndPort get() {
        final HostAndPort currentValue = HOST_AND_PORT_THREAD_LOCAL.get();
        if (currentValue == null) {
            // Reading before set, or after remove, fails at once instead of returning null.
            throw new IllegalStateException("No current HostAndPort set");
        }
        return currentValue;
    }

    public static void set(HostAndPort hostAndPort) {
        HOST_AND_PORT_THREAD_LOCAL.set(hostAndPort);
    }

    public static void remove() {
        HOST_AND_PORT_THREAD_LOCAL.remove();
    }
}
