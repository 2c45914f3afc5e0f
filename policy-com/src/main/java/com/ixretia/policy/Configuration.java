package com.ixretia.policy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Policy Manager configuration: static getters over a properties file.
 *
 * <p>The file is read on first use. It is the file named by the system property
 * <code>policy.manager.properties.file</code> when that property is set, otherwise the
 * class-path resource <code>com/ixretia/policy/policy-manager.properties</code>. When the system property is
 * changed later (e.g. by an Ant task), the newly named file is read on the next call.</p>
 *
 * <p>Relative paths in the file are resolved against the directory of the file when it
 * was read from the file system, otherwise against the current working directory
 * (system property <code>user.dir</code>). A key that is absent or empty makes its
 * getter throw {@link NoSuchElementException}, unless the getter documents a default.</p>
 */
public final class Configuration {

    private static final Log log = LogFactory.getLog(Configuration.class);

    /**
     * Read again on every call to getProperties(), so setting this system property later makes the
     * next getter load the newly named file.
     */
    private static final String PROPERTIES_FILE_PROPERTY = "policy.manager.properties.file";

    private static final String DEFAULT_RESOURCE = "com/ixretia/policy/policy-manager.properties";

    private static final String LOCAL_DIRECTORY = "local.directory";
    private static final String STORE_POLICIES_URI = "store.policies.uri";
    private static final String STORE_ASSERTIONS_URI = "store.assertions.uri";
    private static final String EXTENSIONS_DIR = "extensions.dir";
    private static final String SEVERITY_LABELS = "severity.labels";
    private static final String SEVERITY_OPTIONAL = "severity.optional";
    private static final String SHARED_URI = "shared.uri";
    private static final String REPOSITORY_URI = "repository.uri";
    private static final String SHARED_SECURE_URI = "shared.secure.uri";
    private static final String SHARED_SECURE = "shared.secure";
    private static final String REST_REPOSITORY_URI = "rest.repository.uri";
    private static final String SERVICE_CATALOG_URI = "service.catalog.uri";
    private static final String DOCUMENT_DATA_URI = "document.data.uri";
    private static final String DEFAULT_ASSERTION_STORE_URI = "store.assertions.default.uri";
    private static final String VALIDATION_WAIT_TIME = "validation.wait.time";
    private static final String VALIDATION_WAIT_TIMEOUT = "validation.wait.timeout";
    private static final String VALIDATION_WAIT_ITERATION_COEF = "validation.wait.iteration.coef";
    private static final String VALIDATION_REUSE_REPORTS = "validation.reuse.reports";
    private static final String JMS_MESSAGE_TTL = "jms.message.ttl";
    private static final String JMS_MESSAGE_BATCH_SIZE = "jms.message.batch.size";
    private static final String JMS_QUEUE_NAMES = "jms.queue.names";
    private static final String JMS_QUEUE_PRIORITIES = "jms.queue.priorities";
    private static final String JMS_QUEUE_DEFAULT = "jms.queue.default";

    /**
     * Relative, so resolveFile() places it under the directory of the properties file or under
     * user.dir.
     */
    private static final String DEFAULT_LOCAL_DIRECTORY = "local";

    /** Loaded properties, null before the first use. */
    private static Properties properties;

    /** Value of the system property the properties were loaded for (null = class-path default). */
    private static String loadedFrom;

    /** Directory of the loaded file, null when loaded from the class path. */
    private static File baseDirectory;

    /**
     * Only static getters; no instances.
     */
    private Configuration() {
    }

    /**
     * Returns the Policy Manager local directory (key <code>local.directory</code>,
     * default <code>local</code>).
     *
     * @return absolute path ending with the file separator
     */
    public static String getPolicyManagerLocalDirectory() {
        // Example: "local" with the file /opt/pm/pm.properties gives "/opt/pm/local/". normalize()
        // removes "." and ".." segments, and the separator is added only when the path lacks one,
        // as the root path already ends with it.
        String dir = getString(LOCAL_DIRECTORY, DEFAULT_LOCAL_DIRECTORY);
        String path = resolveFile(dir).toPath().normalize().toString();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    /**
     * Returns the URI of the local technical policy store (key <code>store.policies.uri</code>,
     * default the <code>policies/</code> subdirectory of the local directory).
     * A relative URI is resolved against the directory of the properties file.
     *
     * @return absolute URI ending with <code>/</code>
     */
    public static String getLocalTechnicalPolicyStoreURI() {
        return getStoreURI(STORE_POLICIES_URI, "policies");
    }

    /**
     * Returns the URI of the local assertion store (key <code>store.assertions.uri</code>,
     * default the <code>assertions/</code> subdirectory of the local directory).
     * A relative URI is resolved against the directory of the properties file.
     *
     * @return absolute URI ending with <code>/</code>
     */
    public static String getLocalAssertionStoreURI() {
        return getStoreURI(STORE_ASSERTIONS_URI, "assertions");
    }

    /**
     * Returns the directory holding the extension jars (key <code>extensions.dir</code>).
     *
     * @return absolute file-system path
     * @throws NoSuchElementException when the key is not set
     */
    public static String getExtensionsDir() {
        // A null default makes getString() throw when the key is absent or blank, so this key is
        // required.
        return resolveFile(getString(EXTENSIONS_DIR, null)).getPath();
    }

    /**
     * Returns the URI of the shared Policy Manager server (key <code>shared.uri</code>).
     *
     * @return the URI, ending with a slash
     * @throws NoSuchElementException when the key is not set
     */
    public static String getSharedURI() {
        return getString(SHARED_URI, null);
    }

    /**
     * Returns the URI of the repository that relative source and policy URIs are resolved against
     * (key <code>repository.uri</code>).
     *
     * @return the URI
     * @throws NoSuchElementException when the key is not set
     */
    public static String getRepositoryURI() {
        return getString(REPOSITORY_URI, null);
    }

    /**
     * Returns the labels of the severities, indexed by severity
     * (key <code>severity.labels</code>, comma-separated).
     *
     * @return the trimmed labels
     * @throws NoSuchElementException when the key is not set
     */
    public static String[] getSeverityLabels() {
        // Each call builds a new array, so callers may change it. split() drops trailing empty
        // strings, so "High, Low," gives two labels, while "High,,Low" keeps an empty middle
        // label.
        String[] labels = getString(SEVERITY_LABELS, null).split(",");
        for (int i = 0; i < labels.length; i++) {
            labels[i] = labels[i].trim();
        }
        return labels;
    }

    /**
     * Returns the number of severities, i.e. the number of severity labels.
     *
     * @return the number of severities
     * @throws NoSuchElementException when <code>severity.labels</code> is not set
     */
    public static int getSeveritiesCount() {
        return getSeverityLabels().length;
    }

    /**
     * Returns the index of the optional ("warning") severity (key <code>severity.optional</code>).
     * Failures at this severity do not make a source non-compliant.
     *
     * @return the severity index
     * @throws NoSuchElementException when the key is not set
     * @throws NumberFormatException when the value is not an integer
     */
    public static int getOptionalSeverity() {
        // getString() trims the value, so " 2 " parses as 2.
        return Integer.parseInt(getString(SEVERITY_OPTIONAL, null));
    }

    /**
     * Returns the URI under which the shared server is reached over TLS (key <code>shared.secure.uri</code>,
     * default the value of <code>shared.uri</code>).
     *
     * @return the URI, ending with a slash
     */
    public static String getSharedSecureURI() {
        // The default "" keeps getString() from throwing, so a missing secure URI falls back to
        // shared.uri. That getter still throws when shared.uri is also absent.
        String uri = getString(SHARED_SECURE_URI, "");
        return uri.length() > 0 ? uri : getSharedURI();
    }

    /**
     * Returns whether the links that the server builds use the secure URI (key <code>shared.secure</code>,
     * default false).
     *
     * @return true for the secure URI
     */
    public static boolean isSharedSecureURI() {
        // Only "true", in any case, gives true; "yes" or "1" give false.
        return Boolean.parseBoolean(getString(SHARED_SECURE, "false"));
    }

    /**
     * Returns the URI of the repository's REST interface on the server (key <code>rest.repository.uri</code>).
     *
     * @return the URI, ending with a slash
     * @throws NoSuchElementException when the key is not set
     */
    public static String getRestRepositoryURI() {
        return getString(REST_REPOSITORY_URI, null);
    }

    /**
     * Returns the URI of the server's service catalog, whose pages show validation results
     * (key <code>service.catalog.uri</code>).
     *
     * @return the URI, ending with a slash
     * @throws NoSuchElementException when the key is not set
     */
    public static String getServiceCatalogURI() {
        return getString(SERVICE_CATALOG_URI, null);
    }

    /**
     * Returns the URI that the UUID of a documentation artifact is appended to, to read its data
     * (key <code>document.data.uri</code>).
     *
     * @return the URI prefix
     * @throws NoSuchElementException when the key is not set
     */
    public static String getDocumentDataURI() {
        return getString(DOCUMENT_DATA_URI, null);
    }

    /**
     * Returns the URI of the server's default assertion store (key <code>store.assertions.default.uri</code>).
     *
     * @return the URI
     * @throws NoSuchElementException when the key is not set
     */
    public static String getDefaultAssertionStoreURI() {
        return getString(DEFAULT_ASSERTION_STORE_URI, null);
    }

    /**
     * Returns how long the server first waits for the database to hold an execution that a message names
     * (key <code>validation.wait.time</code>, milliseconds, default 200).
     *
     * @return the time in milliseconds
     */
    public static int getValidationWaitTime() {
        // A value that is not an integer throws NumberFormatException; only an absent or blank key
        // takes the default.
        return Integer.parseInt(getString(VALIDATION_WAIT_TIME, "200"));
    }

    /**
     * Returns how long the server waits at most for the database (key <code>validation.wait.timeout</code>,
     * milliseconds, default 60000).
     *
     * @return the time in milliseconds
     */
    public static int getValidationWaitTimeout() {
        return Integer.parseInt(getString(VALIDATION_WAIT_TIMEOUT, "60000"));
    }

    /**
     * Returns the factor by which each wait for the database is longer than the one before
     * (key <code>validation.wait.iteration.coef</code>, default 2).
     *
     * @return the factor
     */
    public static float getValidationWaitIterationCoef() {
        return Float.parseFloat(getString(VALIDATION_WAIT_ITERATION_COEF, "2"));
    }

    /**
     * Returns whether the server reuses the earlier result of the same source and policies when nothing
     * they depend on has changed (key <code>validation.reuse.reports</code>, default false).
     *
     * @return true to reuse
     */
    public static boolean isValidationReuseReports() {
        return Boolean.parseBoolean(getString(VALIDATION_REUSE_REPORTS, "false"));
    }

    /**
     * Returns the time to live of the server's validation messages (key <code>jms.message.ttl</code>,
     * seconds, default 0: no limit).
     *
     * @return the time in seconds
     */
    public static int getJmsMessageTtl() {
        return Integer.parseInt(getString(JMS_MESSAGE_TTL, "0"));
    }

    /**
     * Returns the number of validation messages from which the server sends them in batches
     * (key <code>jms.message.batch.size</code>, default 100).
     *
     * @return the batch size
     */
    public static int getJmsMessageBatchSize() {
        return Integer.parseInt(getString(JMS_MESSAGE_BATCH_SIZE, "100"));
    }

    /**
     * Returns the JNDI names (under <code>java:comp/env/</code>) of the validation queues beside the
     * default one (key <code>jms.queue.names</code>, comma-separated, default none).
     *
     * @return the names, in the order of {@link #getQueuePriorities()}
     */
    public static String[] getQueueNames() {
        // Reads the property directly rather than through getString(), so an absent key gives an
        // empty array instead of an exception. Example: " jms/a , jms/b " gives ["jms/a",
        // "jms/b"]. A leading comma gives an empty first name.
        String value = getProperties().getProperty(JMS_QUEUE_NAMES, "").trim();
        return value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
    }

    /**
     * Returns the lowest request priority that each queue of {@link #getQueueNames()} takes
     * (key <code>jms.queue.priorities</code>, comma-separated).
     *
     * @return the priorities
     * @throws NumberFormatException when a value is not an integer
     */
    public static Integer[] getQueuePriorities() {
        // Parsed the same way as getQueueNames(). Its length is not checked against the names
        // here, and an empty element (e.g. from ",5") throws NumberFormatException.
        String value = getProperties().getProperty(JMS_QUEUE_PRIORITIES, "").trim();
        String[] values = value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
        Integer[] priorities = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            priorities[i] = Integer.valueOf(values[i]);
        }
        return priorities;
    }

    /**
     * Returns the JNDI name (under <code>java:comp/env/</code>) of the queue of the requests that no other
     * queue takes (key <code>jms.queue.default</code>, default <code>jms/pmValidation</code>).
     *
     * @return the name
     */
    public static String getQueueDefault() {
        return getString(JMS_QUEUE_DEFAULT, "jms/pmValidation");
    }

    /**
     * A blank value means the default subdirectory of the local directory. Otherwise the trimmed
     * value is resolved against the base directory URI, which ends with "/" because File.toURI()
     * appends it for an existing directory. Example: base /opt/pm and "store/p" give
     * file:/opt/pm/store/p/. An absolute URI value stays unchanged.
     */
    private static String getStoreURI(String key, String defaultSubdirectory) {
        String value = getProperties().getProperty(key);
        String uri;
        if (value == null || value.trim().length() == 0) {
            uri = new File(getPolicyManagerLocalDirectory(), defaultSubdirectory).toURI().toString();
        } else {
            uri = getBaseDirectory().toURI().resolve(value.trim()).toString();
        }
        // File.toURI() adds no slash for a directory that does not exist yet. The slash is forced
        // so that names later resolved against this URI land inside the directory.
        return uri.endsWith("/") ? uri : uri + "/";
    }

    /**
     * A blank value counts as absent. A null default marks the key as required. Found values are
     * trimmed; defaults are returned as given.
     */
    private static String getString(String key, String defaultValue) {
        String value = getProperties().getProperty(key);
        if (value == null || value.trim().length() == 0) {
            if (defaultValue == null) {
                throw new NoSuchElementException("Configuration key '" + key + "' is not set");
            }
            return defaultValue;
        }
        return value.trim();
    }

    /**
     * Absolute paths are kept. Unlike getPolicyManagerLocalDirectory(), nothing here removes "."
     * or ".." segments.
     */
    private static File resolveFile(String path) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(getBaseDirectory(), path);
        }
        return file.getAbsoluteFile();
    }

    /**
     * getProperties() comes first so that baseDirectory belongs to the file named by the system
     * property right now, and not to one loaded earlier.
     */
    private static synchronized File getBaseDirectory() {
        getProperties();
        return baseDirectory != null ? baseDirectory : new File(System.getProperty("user.dir"));
    }

    private static synchronized Properties getProperties() {
        // A blank property counts as unset, meaning the class-path default.
        String file = System.getProperty(PROPERTIES_FILE_PROPERTY);
        if (file != null && file.trim().length() == 0) {
            file = null;
        }
        // Reloads when nothing is loaded yet or when the named file differs from the last one.
        // Names are compared as plain strings, so "a.properties" and "./a.properties" count as
        // different.
        if (properties == null || (file == null ? loadedFrom != null : !file.equals(loadedFrom))) {
            load(file);
        }
        return properties;
    }

    /**
     * Called only from the synchronized getProperties(). Results go into locals and reach the
     * fields only at the end, so a failed read keeps the earlier configuration. Because loadedFrom
     * stays unchanged, the next call tries again.
     */
    private static void load(String fileName) {
        Properties props = new Properties();
        File base = null;
        InputStream in = null;
        try {
            if (fileName != null) {
                // A relative name is made absolute against user.dir at load time; its parent
                // becomes the base for relative paths.
                File file = new File(fileName).getAbsoluteFile();
                in = new FileInputStream(file);
                base = file.getParentFile();
                log.debug("Loading configuration from " + file);
            } else {
                in = Configuration.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE);
                // A missing resource leaves the properties empty: getters with defaults still
                // work, and required keys throw NoSuchElementException.
                if (in == null) {
                    log.warn("Configuration resource " + DEFAULT_RESOURCE + " not found");
                } else {
                    log.debug("Loading configuration from class-path resource " + DEFAULT_RESOURCE);
                }
            }
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            // A file named by the system property that does not exist ends here too, as
            // FileNotFoundException is an IOException.
            throw new IllegalStateException("Cannot read configuration file " + fileName, e);
        } finally {
            if (in != null) {
                try {
                    // A failed close is ignored because the properties have already been read.
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        properties = props;
        loadedFrom = fileName;
        baseDirectory = base;
    }
}
