/*
 * Process-wide holder that forwards to one LoggingConfigurator, which must be supplied through
 * setDelegate before use. Each method synchronizes on the single instance, so replacing the
 * delegate cannot overlap a delegated call.
 */
package cz.talretro.logging;

import java.net.URL;

public final class LoggingConfiguratorSingleton {

    private static final LoggingConfiguratorSingleton INSTANCE = new LoggingConfiguratorSingleton();

    private LoggingConfigurator delegate;

    private LoggingConfiguratorSingleton() {
    }

    public static LoggingConfiguratorSingleton getInstance() {
        return INSTANCE;
    }

    public synchronized void setDelegate(final LoggingConfigurator impl) {
        delegate = impl;
    }

    public synchronized URL getConfigurationFile() {
        // Calling this before setDelegate fails fast instead of throwing a NullPointerException.
        if (delegate == null) {
            throw new IllegalStateException("LoggingConfigurator delegate is not set");
        }
        return delegate.getConfigurationFile();
    }

    public synchronized void reconfigure(final URL configurationFile) {
        if (delegate == null) {
            throw new IllegalStateException("LoggingConfigurator delegate is not set");
        }
        delegate.reconfigure(configurationFile);
    }
}
