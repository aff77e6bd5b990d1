/*
 * Bootstraps the server when the web application starts, unless a ServerConfiguration is already
 * registered as the main component. It copies every servlet-context init parameter into a
 * Properties object and applies them to a fresh ServerConfiguration. It then attaches a cloud
 * configuration when one can be built from those same properties. Finally it runs the two server
 * initialisation phases in order.
 */
package cz.talretro.net.server;

import cz.talretro.api.CloudConfig;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.util.FlexiContainer;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletContextInitiator implements ServletContextListener {

    private static final Logger LOG = LoggerFactory.getLogger(ServletContextInitiator.class);

    @Override
	public void contextInitialized(ServletContextEvent sce) {

        // je-li mainlcomp nastavena, neni co dit
        if (FlexiContainer.getMainComponentIfExists(ServerConfiguration.class) != null) {
            return;
        }

        // do props naplnit init parametry ze servlet contextu
        Properties props = new Properties();
        Enumeration<String> en = sce.getServletContext().getInitParameterNames();
        while (en.hasMoreElements()) {
            String name = en.nextElement();
            props.put(name, sce.getServletContext().getInitParameter(name));
        }
        // Only init parameter names are logged; values stay out of the log.
        LOG.info("Server configuration properties: {}", props.stringPropertyNames());

		ServerConfiguration config = new ServerConfiguration();
        CommandLineParser.updateConfiguration(config, props);

        // The same Properties object is passed for both arguments; a null result means no cloud
        // configuration applies, and the config is left without one.
        CloudConfig cloudConfig = CloudConfig.create(props, props);
        if (cloudConfig != null) {
            LOG.info("Cloud configuration enabled");
            config.setCloudConfig(cloudConfig);
        }
		
        // init runs to completion before init2, and an exception from either phase is rethrown
        // unchecked out of the listener.
        try {
			TalreTroServer.init(config);
			TalreTroServer.init2(config);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

}
