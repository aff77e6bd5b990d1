/*
 * Points Log4j2 at a configuration URL at runtime and reloads it. The constructor resolves a
 * starting location from the log4j2.configurationFile system property or the classpath.
 * reconfigure either checks an explicit file URL or falls back to that same lookup, stores the
 * result, reloads the current Log4j2 LoggerContext and then runs a hook that subclasses can
 * override. After a successful reload, it installs a java.util.logging filter on one Jersey
 * logger.
 */
package cz.talretro.logging;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconfigure Logging library programmatically
 */
public class LoggingConfigurator {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingConfigurator.class);

    private URL configurationFile;

    public LoggingConfigurator() {
        configurationFile = findLog4j2Configuration();
    }

    URL getConfigurationFile() {
        return configurationFile;
    }

    /**
     * Synchronized so that two callers cannot interleave storing the URL and reloading the
     * context. A null argument re-runs the default lookup instead of validating.
     */
    public synchronized void reconfigure(final URL newConfigFile) {

        LOG.info("reconfigure(configurationFile={}); old file: {}", newConfigFile, configurationFile);

        if (newConfigFile != null) {
            this.validate(newConfigFile);
        }
        final URL resolvedConfigFile = newConfigFile == null? findLog4j2Configuration() : newConfigFile;
        // The check happens before the field is assigned, so a failed lookup leaves the stored URL
        // unchanged.
        if (resolvedConfigFile == null) {
            throw new IllegalStateException("No Log4j2 configuration file found; keeping: " + configurationFile);
        }
        this.configurationFile = resolvedConfigFile;

        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        try {
            // The location must be set before reconfigure() so that the reload reads the new file.
            context.setConfigLocation(this.configurationFile.toURI());
            context.reconfigure();

            applyPlatformSpecificConfiguration(context);

            LOG.info("Successfully reconfigured Log4j2 with: {}", configurationFile);
        } catch (final URISyntaxException e) {
            // The field already holds the new URL when this is thrown.
            throw new IllegalArgumentException("Failed to configure Log4j2 with file: " + configurationFile, e);
        }


        // statically disable warning about missing method with @FormParam annotation; records without message are dropped too
        final java.util.logging.Logger jerseyLogger = java.util.logging.Logger.getLogger("com.sun.jersey.spi.container.servlet.WebComponent");

        // A record is kept only when the filter returns true, so a record whose message is null is
        // dropped.
        jerseyLogger.setFilter(record -> {
            String msg = record.getMessage();

            return msg != null && !msg.contains("Only resource methods using @FormParam");
        });
    }

    /**
     * Runs after each reload that succeeds; by default it does nothing.
     */
    protected void applyPlatformSpecificConfiguration(final LoggerContext context) {
        // override by subclass
    }

    /**
     * Accepts only file: URLs that convert to a readable local File. For example, a jar: or http:
     * URL throws IllegalArgumentException before any conversion is tried.
     */
    private void validate(final URL url)
    {
        if (!"file".equals(url.getProtocol())) {
            throw new IllegalArgumentException("The url " + url + " uses unsupported protocol. Only file protocol supported.");
        }

        final File file;
        try {
            file = new File(url.toURI());
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException("The url " + url + " could not be interpreted as local file.");
        }

        if (!file.canRead()) {
            throw new IllegalArgumentException("The file " + file + " could not be read.");
        }
    }

    protected URL findLog4j2Configuration()
    {
        // If the property is unset, the value is "log4j2.xml". It has no protocol, so new URL
        // throws and the value is looked up as a classpath resource.
        final String cfgFile = System.getProperty("log4j2.configurationFile", "log4j2.xml");

        try {
            return new URL(cfgFile);
        } catch (MalformedURLException e) {
            // value of the system property is not a URL, look it up as resource via own or context classloader
            URL resource = LoggingConfigurator.class.getClassLoader().getResource(cfgFile);
            if (resource == null) {
                // The context classloader is tried second, for resources this class's own loader
                // cannot see.
                resource = Thread.currentThread().getContextClassLoader().getResource(cfgFile);
            }
            if (resource == null) {
                LOG.warn("Could not find Log4j2 configuration file: {}. Using default configuration.", cfgFile);
            }
            // Returns null when neither loader finds the resource.
            return resource;
        }
    }
}
