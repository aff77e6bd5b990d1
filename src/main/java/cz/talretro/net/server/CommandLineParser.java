/*
 * Turns the server's command line and its XML property files into a ServerConfiguration.
 * parseCommandLine parses the arguments against the shared static options and sets the daemon,
 * internal and docker flags. It then loads the -c file over a small set of defaults and hands the
 * merged Properties to updateConfiguration, which maps keys onto config fields and uses
 * getUrlProperty to check URL values. Next it looks for server-auth.xml and cloud-config.xml
 * beside that file. The needsHelp instance flag tells createParser that usage should be shown
 * instead of a configuration, and printHelp renders the same options.
 */
package cz.talretro.net.server;

import cz.talretro.api.CloudConfig;
import cz.talretro.api.ForceHttps;
import cz.talretro.api.HostAndPort;
import cz.talretro.api.ServerAuthConf;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.SmtpAuthenticator;
import cz.talretro.api.SmtpConf;
import cz.talretro.api.WebConf;
import cz.talretro.api.objectstore.ObjectStoreConfig;
import cz.talretro.service.AuthnType;
import cz.talretro.service.WSBusinessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser of command line parameters for server application. Uses Apache Commons Cli library.
 */
public class CommandLineParser {
    private static final Logger LOG = LoggerFactory.getLogger(CommandLineParser.class);
    /**
     * Built once by the static initializer and shared by every parser instance and by printHelp,
     * so usage output lists exactly the options that parsing accepts.
     */
    private static Options options = new Options();

    /**
     * Each char serves both as the short option name, via String.valueOf, and as the key passed to
     * CommandLine.hasOption and getOptionValue.
     */
    private static final char OPT_HELP = 'h';
    private static final char OPT_USAGE = 'u';
    private static final char OPT_CONFIG = 'c';
    private static final char OPT_DAEMON = 'd';
    private static final char OPT_INTERNAL = 'i';
    private static final char OPT_DOCKER = 'r';

    static {
        // Options in one OptionGroup are mutually exclusive: giving -h together with -c, for
        // example, makes the parser throw a ParseException, which parseCommandLine turns into a
        // help request.
        OptionGroup og = new OptionGroup();
        og.addOption(new Option(String.valueOf(OPT_HELP), "help", false, "Print usage"));
        og.addOption(new Option(String.valueOf(OPT_USAGE), "usage", false, "Print usage"));
        // Only -c takes an argument, the path of the XML properties file.
        og.addOption(new Option(String.valueOf(OPT_CONFIG), "config", true, "Config file"));

        // Second exclusive group: at most one of -d, -i and -r may be given per run.
        OptionGroup og2 = new OptionGroup();
        og2.addOption(new Option(String.valueOf(OPT_DAEMON), "daemon", false, "Daemonize (Unix systems only)"));
        og2.addOption(new Option(String.valueOf(OPT_INTERNAL), "internal", false, "Internal use only"));
        og2.addOption(new Option(String.valueOf(OPT_DOCKER), "docker", false, "Running in docker"));
        options.addOptionGroup(og2);

        options.addOptionGroup(og);
    }

    /**
     * Set when -h or -u was given or the arguments failed to parse; createParser reads it after
     * parseCommandLine returns.
     */
    private boolean needsHelp = false;

    public boolean isNeedsHelp() {
        return needsHelp;
    }

    public void setNeedsHelp(boolean needsHelp) {
        this.needsHelp = needsHelp;
    }

    /**
     * nastavi sendErrors dle parametru
     */
    private static boolean parseSendErrors(String value) {
        // Only the text "always", in any case, gives true; the default "never", any other text and
        // null all give false.
        return "always".equalsIgnoreCase(value);
    }

    /**
     * Update configuration options with user defined options (or predefined values).
     */
    public static void updateConfiguration(ServerConfiguration config, Properties prop) {
        // Entries loaded from the file override the defaults put in by parseCommandLine; when a
        // key is absent from both, this setter receives null.
        config.setDbHost(prop.getProperty("host"));
        if (StringUtils.isNotBlank(prop.getProperty("port"))) {
            // Integer.valueOf throws NumberFormatException on non-numeric text such as "54x";
            // neither this nor the other numeric keys below are caught, so the exception
            // propagates out of parseCommandLine.
            config.setDbPort(Integer.valueOf(prop.getProperty("port")));
        }
        config.setDbUser(prop.getProperty("user"));
        config.setDbPassword(prop.getProperty("password"));

        // A blank locale keeps whatever value the config already holds instead of overwriting it
        // with null.
        if (StringUtils.isNotBlank(prop.getProperty("locale"))) {
            config.setDbLocale(prop.getProperty("locale"));
        }

        config.setAuthClass(prop.getProperty("authClass"));
        // A non-empty authClass wins: authnType becomes CUSTOM and any authType value in the file
        // is ignored.
        if ((config.getAuthClass() != null) && (!config.getAuthClass().isEmpty())) {
            // pouzivame tridu pro autentizaci a autorizaci uzivatelu
            LOG.info("Using custom Auth class: {}", config.getAuthClass());
            config.setAuthnType(AuthnType.CUSTOM.name());
        } else {
            config.setAuthnType(prop.getProperty("authType"));
        }

        config.setDeveloperDirectory(prop.getProperty("developerDirectory"));
        // These flags are true only for the text "true" in any case, and a missing key gives
        // false, so the defaults of true for startKernel and autoUpgrade come from
        // parseCommandLine.
        config.setStartKernel("true".equalsIgnoreCase(prop.getProperty("startKernel")));
        config.setAutoUpgrade("true".equalsIgnoreCase(prop.getProperty("autoUpgrade")));
        config.setEnableHooks("true".equalsIgnoreCase(prop.getProperty("enableHooks")));
        config.setHooksProcessor("true".equalsIgnoreCase(prop.getProperty("hooksProcessor")));

        config.setSendErrors(parseSendErrors(prop.getProperty("sendErrors")));

        if (StringUtils.isNotBlank(prop.getProperty("cluster"))) {
            // Example: "a, b" gives the tokens "a" and " b", which are trimmed before
            // HostAndPort.from; StringTokenizer skips empty tokens, so "a,,b" adds two hosts.
            // Hosts are appended to the list the config already holds.
            StringTokenizer st = new StringTokenizer(prop.getProperty("cluster"), ",");
            while (st.hasMoreElements()) {
                try {
                    config.getClusterHosts().add(HostAndPort.from(st.nextToken().trim()));
                } catch (WSBusinessException e) {
                    // The checked exception from HostAndPort.from is rethrown unchecked, so one
                    // bad entry stops the whole configuration.
                    throw new RuntimeException(e);
                }
            }
        }
        if (StringUtils.isNotBlank(prop.getProperty("precreateCount"))) {
            config.setPrecreateCount(Integer.parseInt(prop.getProperty("precreateCount")));
        }
        if (StringUtils.isNotBlank(prop.getProperty("defaultPort"))) {
            config.setDefaultPort(Integer.valueOf(prop.getProperty("defaultPort")));
        }

        String smtpHost = prop.getProperty("smtp.host");
        String smtpPort = prop.getProperty("smtp.port");
        String smtpDefaultFrom = prop.getProperty("smtp.defaultFrom");
        String smtpStartTlsEnabled = prop.getProperty("smtp.startTlsEnabled");
        String smtpEncryption = prop.getProperty("smtp.encryption");
        String smtpUser = prop.getProperty("smtp.auth.user");
        String smtpPassword = prop.getProperty("smtp.auth.password");

        // An explicit smtp.encryption value takes precedence; smtp.startTlsEnabled is consulted
        // only when smtp.encryption is blank.
        SmtpConf.EncryptionMode smtpEncryptionMode;
        if (StringUtils.isNotBlank(smtpEncryption)) {
            try {
                // The value is trimmed and upper-cased before matching the enum name, so "
                // starttls " matches STARTTLS; an unknown name throws IllegalArgumentException,
                // which falls back to NONE below.
                smtpEncryptionMode = SmtpConf.EncryptionMode.valueOf(smtpEncryption.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                smtpEncryptionMode = SmtpConf.EncryptionMode.NONE;
                LOG.info("SMTP encryption (option '{}') has wrong value '{}' -- encrypted communication will be disabled", "smtp.encryption", smtpEncryption.trim());
            }
        } else {
            // Boolean.parseBoolean is true only for "true" ignoring case, so a missing key means
            // NONE.
            smtpEncryptionMode = Boolean.parseBoolean(smtpStartTlsEnabled) ? SmtpConf.EncryptionMode.STARTTLS : SmtpConf.EncryptionMode.NONE;
        }

        // Mail is configured only when both host and sender are non-blank; otherwise smtpConf is
        // left untouched.
        if (StringUtils.isNotBlank(smtpHost) && StringUtils.isNotBlank(smtpDefaultFrom)) {
            SmtpAuthenticator authenticator = null;
            // Credentials are used only when both keys exist; empty strings still count as
            // present, while a user without a password means no authenticator.
            if ((smtpUser != null) && (smtpPassword != null)) {
                authenticator = new SmtpAuthenticator(smtpUser, smtpPassword);
            }

            config.setSmtpConf(new SmtpConf(smtpHost, smtpPort, smtpDefaultFrom, smtpEncryptionMode, authenticator));
        } else {
            LOG.info("SMTP configuration not found (both smtp.host and smtp.defaultFrom are mandatory), sending e-mails will be disabled");
        }

        // These two are set unconditionally, even when their keys are missing.
        config.setWebConf(new WebConf(prop.getProperty("web.theme")));
        config.setForceHttps(ForceHttps.from(prop.getProperty("forceHttps")));
        // optional values
        String dbPoolThreads = prop.getProperty("dbPool.threads");
        // Each optional numeric key below follows the same rule: a blank or missing key keeps the
        // config's existing value, and any other text must parse as an int.
        if (StringUtils.isNotBlank(dbPoolThreads)) {
            config.setDbPoolThreads(Integer.valueOf(dbPoolThreads));
        }
        String jettyWorkerMinThreads = prop.getProperty("jettyWorker.minThreads");
        if (StringUtils.isNotBlank(jettyWorkerMinThreads)) {
            config.setJettyWorkerMinThreads(Integer.valueOf(jettyWorkerMinThreads));
        }
        String jettyWorkerMaxThreads = prop.getProperty("jettyWorker.maxThreads");
        if (StringUtils.isNotBlank(jettyWorkerMaxThreads)) {
            config.setJettyWorkerMaxThreads(Integer.valueOf(jettyWorkerMaxThreads));
        }
        String jettyWorkerMaxIdleTime = prop.getProperty("jettyWorker.maxIdleTime");
        if (StringUtils.isNotBlank(jettyWorkerMaxIdleTime)) {
            config.setJettyWorkerMaxIdleTime(Integer.valueOf(jettyWorkerMaxIdleTime));
        }
        String jettyWorkerMaxQueued = prop.getProperty("jettyWorker.maxQueued");
        if (StringUtils.isNotBlank(jettyWorkerMaxQueued)) {
            config.setJettyWorkerMaxQueued(Integer.valueOf(jettyWorkerMaxQueued));
        }
        String jettySoTimeout = prop.getProperty("jetty.soTimeout");
        if (StringUtils.isNotBlank(jettySoTimeout)) {
            config.setJettySoTimeout(Integer.valueOf(jettySoTimeout));
        }
        String jettyLowResourceSoTimeout = prop.getProperty("jetty.lowResourceSoTimeout");
        if (StringUtils.isNotBlank(jettyLowResourceSoTimeout)) {
            config.setJettyLowResourceSoTimeout(Integer.valueOf(jettyLowResourceSoTimeout));
        }
        String jettyAcceptors = prop.getProperty("jetty.acceptors");
        if (StringUtils.isNotBlank(jettyAcceptors)) {
            config.setJettyAcceptors(Integer.valueOf(jettyAcceptors));
        }
        String jettySelectors = prop.getProperty("jetty.selectors");
        if (StringUtils.isNotBlank(jettySelectors)) {
            config.setJettySelectors(Integer.valueOf(jettySelectors));
        }
        String jdbcConnectTimeout = prop.getProperty("jdbc.connectTimeout");
        if (StringUtils.isNotBlank(jdbcConnectTimeout)) {
            config.setJdbcConnectTimeout(Integer.valueOf(jdbcConnectTimeout));
        }
        String jdbcLoginTimeout = prop.getProperty("jdbc.loginTimeout");
        if (StringUtils.isNotBlank(jdbcLoginTimeout)) {
            config.setJdbcLoginTimeout(Integer.valueOf(jdbcLoginTimeout));
        }
        String jdbcPoolTimeout = prop.getProperty("jdbc.poolTimeout");
        if (StringUtils.isNotBlank(jdbcPoolTimeout)) {
            config.setJdbcPoolTimeout(Integer.valueOf(jdbcPoolTimeout));
        }
        String jdbcPoolErrorOnFull = prop.getProperty("jdbc.errorOnDepletedPool");
        if (StringUtils.isNotBlank(jdbcPoolErrorOnFull)) {
            // Boolean.valueOf gives false for any text other than "true" in any case.
            config.setJdbcErrorOnDepletedPool(Boolean.valueOf(jdbcPoolErrorOnFull));
        }
        String jdbcPoolMaxSize = prop.getProperty("jdbc.poolMaxSize");
        if (StringUtils.isNotBlank(jdbcPoolMaxSize)) {
            config.setJdbcPoolMaxSize(Integer.valueOf(jdbcPoolMaxSize));
        }
        String restoreFreeSpaceReserveMb = prop.getProperty("restore.freeSpaceReserveMb");
        if (StringUtils.isNotBlank(restoreFreeSpaceReserveMb)) {
            config.setRestoreFreeSpaceReserveMb(Integer.valueOf(restoreFreeSpaceReserveMb));
        }
        String serializationFilterPattern = prop.getProperty("serialFilter");
        // Unlike the numeric keys, a present but empty serialFilter still replaces the existing
        // pattern.
        if (serializationFilterPattern != null) {
            config.setSerializationFilterPattern(serializationFilterPattern);
        }
        // Stats database keys are copied as they are, so a missing host, user or password becomes
        // null.
        config.setDbStatsHost(prop.getProperty("dbStats.host"));
        if (StringUtils.isNotBlank(prop.getProperty("dbStats.port"))) {
            config.setDbStatsPort(Integer.valueOf(prop.getProperty("dbStats.port")));
        }
        config.setDbStatsUser(prop.getProperty("dbStats.user"));
        config.setDbStatsPassword(prop.getProperty("dbStats.password"));
        // URL keys are trimmed, given a trailing slash and syntax-checked by getUrlProperty; a
        // missing or blank key stores null.
        config.setFlexiLicensesApiUrl(getUrlProperty(prop, "flexiLicensesApi.url"));
        config.setFlexiRegistrationsApiUrl(getUrlProperty(prop, "flexiRegistrationsApi.url"));
        config.setFlexiIntercomApiUrl(getUrlProperty(prop, "flexiIntercomApi.url"));
        // No slash is appended here, and a missing value keeps the config's existing viewer URL
        // instead of replacing it with null.
        String jmhzViewerUrl = getUrlProperty(prop, "jmhzViewer.url", false);
        if (jmhzViewerUrl != null) {
            config.setJmhzViewerUrl(jmhzViewerUrl);
        }
        config.setCronicleUrl(getUrlProperty(prop, "cronicle.url"));
        config.setCronicleApiKey(prop.getProperty("cronicle.apiKey"));
        config.setCronicleUseConfiguredInTestMode(Boolean.parseBoolean(prop.getProperty("cronicle.useConfiguredInTestMode")));
        config.setAiServerUrl(getUrlProperty(prop, "aiServer.url"));
        // trimToNull turns a blank or missing token into null.
        config.setAiServerServiceToken(StringUtils.trimToNull(prop.getProperty("aiServer.serviceToken")));
        config.setEInvoicingGatewayUrl(getUrlProperty(prop, "einvoicingGateway.url"));
        config.setInstanceCountry(prop.getProperty("instanceCountry"));
        config.setIntegrationAuthTokenPart(prop.getProperty("integrationAuthTokenPart"));
        // Object store values, including the TTL and the maximum URL length, are passed as raw
        // strings.
        ObjectStoreConfig objectStoreConfig = new ObjectStoreConfig();
        objectStoreConfig.setType(prop.getProperty("objectStore.type"));
        objectStoreConfig.setS3Region(prop.getProperty("objectStore.s3.region"));
        objectStoreConfig.setS3Bucket(prop.getProperty("objectStore.s3.bucket"));
        objectStoreConfig.setS3AccessKey(prop.getProperty("objectStore.s3.accessKey"));
        objectStoreConfig.setS3SecretKey(prop.getProperty("objectStore.s3.secretKey"));
        objectStoreConfig.setLocalDirectory(prop.getProperty("objectStore.localDirectory"));
        objectStoreConfig.setDefaultTtlMinutes(prop.getProperty("objectStore.defaultTtlMinutes"));
        objectStoreConfig.setMaxUrlLength(prop.getProperty("objectStore.maxUrlLength"));
        config.setObjectStoreConfig(objectStoreConfig);
    }

    private static String getUrlProperty(Properties prop, String key) {
        // The two-argument form appends a trailing slash.
        return getUrlProperty(prop, key, true);
    }

    private static String getUrlProperty(Properties prop, String key, boolean appendSlash) {

        // Blank text becomes null first; StringUtils.appendIfMissing returns null for null, so a
        // missing key reaches the blank check below and yields null.
        String value = StringUtils.trimToNull(prop.getProperty(key));
        String url = appendSlash ? StringUtils.appendIfMissing(value, "/") : value;
        if (StringUtils.isBlank(url)) {
            return null;
        }

        try {
            // validates the URL syntax only
            new URL(url);
            return url;
        } catch (MalformedURLException e) {
            // The message names the offending key so the bad setting can be found in the file; the
            // exception is unchecked and propagates out of updateConfiguration.
            throw new RuntimeException(MessageFormat.format("Application server configuration contains an invalid URL ({0}): {1}", key, e.getMessage()));
        }
    }

    /**
     * parse command line and update configuration
     */
    public ServerConfiguration parseCommandLine(String[] args) {
        // A fresh config is returned even on a help request or a parse error, so callers must
        // check isNeedsHelp to tell these cases apart from a real result.
        ServerConfiguration config = new ServerConfiguration();
        try {
            org.apache.commons.cli.CommandLineParser parser = new PosixParser();
            CommandLine cl = parser.parse(options, args);

            // A help request returns before any file is read, leaving the config empty.
            if (cl.hasOption(OPT_HELP) || cl.hasOption(OPT_USAGE)) {
                setNeedsHelp(true);
                return config;
            }

            Properties prop = new Properties();
            // set default values
            prop.put("user", "dba");
            prop.put("password", "YOUR_DB_PASSWORD");
            prop.put("host", "127.0.0.1");
            prop.put("port", "5435");
            prop.put("sendErrors", "never");
            prop.put("startKernel", "true");
            prop.put("autoUpgrade", "true");
            prop.put("enableHooks", "false");
            prop.put("hooksProcessor", "false");

            // The mode flags come from the command line alone; updateConfiguration does not set
            // them.
            if (cl.hasOption(OPT_DAEMON)) {
                config.setDaemonize(true);
            }
            if (cl.hasOption(OPT_INTERNAL)) {
                config.setInternal(true);
            }
            if (cl.hasOption(OPT_DOCKER)) {
                config.setDocker(true);
            }

            String configFile;
            if (cl.hasOption(OPT_CONFIG)) {
                configFile = cl.getOptionValue(OPT_CONFIG);
                File f = new File(configFile);
                // A missing or unreadable file returns null rather than a config, and the message
                // goes to both stdout and the log.
                if (f.exists() && f.canRead()) {
                    try (FileInputStream in = new FileInputStream(f)) {
                        // loadFromXML expects the java.util.Properties XML format; malformed XML
                        // surfaces as an IOException and yields null.
                        prop.loadFromXML(in);
                    } catch (IOException e) {
                        System.out.println("Can't parse config file " + configFile);
                        LOG.error("Can't parse config file {}", configFile, e);
                        return null;
                    }
                    updateConfiguration(config, prop);
                } else {
                    System.out.println("Can't read config file " + configFile);
                    LOG.error("Can't parse config file {}", configFile);
                    return null;
                }

                // try parse server-auth.xml
                Properties serverAuthProps = new Properties();
                // The additional files are looked up in the same directory as the main config
                // file.
                File serverAuthFile = new File(f.getParent(), "server-auth.xml");
                // server-auth.xml is optional: it is skipped when it is absent or unreadable, but
                // if it is readable and malformed the whole parse returns null.
                if (serverAuthFile.canRead()) {
                    try (FileInputStream in = new FileInputStream(serverAuthFile)) {
                        serverAuthProps.loadFromXML(in);
                    } catch (IOException e) {
                        LOG.error("Can't parse config file {}", serverAuthFile, e);
                        return null;
                    }

                    // A missing username or password key is passed as null.
                    ServerAuthConf serverAuthConf = new ServerAuthConf(serverAuthProps.getProperty("username"), serverAuthProps.getProperty("password"));
                    config.setServerAuthConf(serverAuthConf);
                    LOG.debug("Using server auth: {}", serverAuthConf);
                }

                // try parse cloud-config.xml
                Properties cloudProps = new Properties();
                File cloudConfigFile = new File(f.getParent(), "cloud-config.xml");
                if (cloudConfigFile.exists() && cloudConfigFile.canRead()) {
                    try (FileInputStream in = new FileInputStream(cloudConfigFile)) {
                        cloudProps.loadFromXML(in);
                    } catch (IOException e) {
                        LOG.error("Can't parse config file {}", cloudConfigFile, e);
                        return null;
                    }

                    // CloudConfig.create receives both the cloud properties and the main
                    // properties; a null result leaves cloud mode off, and the normal config is
                    // returned.
                    final CloudConfig cloudConfig = CloudConfig.create(cloudProps, prop);
                    if (cloudConfig != null) {
                        LOG.info("Cloud configuration enabled");
                        config.setCloudConfig(cloudConfig);
                        // This returns as soon as the cloud configuration is set, with the same
                        // result as the final return.
                        return config;
                    }
                }
            }
        } catch (ParseException e) {
            // Bad arguments, including two options from one exclusive group, print the parser's
            // message to stderr and are reported as a help request.
            System.err.println();
            System.err.println(e.getLocalizedMessage());
            System.err.println();
            setNeedsHelp(true);
            return config;
        }
        return config;
    }

    public static void printHelp(String appName) {
        HelpFormatter formatter = new HelpFormatter();
        // Usage text is built from the static options, so it lists both option groups.
        formatter.printHelp(appName + " [options]", options);
    }

    public static void printHelp() {
        printHelp("TalreTro");
    }

    /**
     * helper for main method
     */
    public static ServerConfiguration createParser(String args[]) {
        // A short-lived instance carries the needsHelp flag for this single parse.
        CommandLineParser clp = new CommandLineParser();
        ServerConfiguration config = clp.parseCommandLine(args);
        // Null therefore means either a help request or bad arguments, and parseCommandLine also
        // returns null when a config file cannot be read or parsed. Help text is not printed here.
        if (clp.isNeedsHelp()) {
            return null;
        }
        return config;
    }
}
