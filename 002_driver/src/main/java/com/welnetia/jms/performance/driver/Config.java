/*
 * Holds one section of the driver's properties file as two tables: JNDI environment entries and
 * plain settings. loadConfig splits a Properties object by key prefix and can start from a
 * parent's entries, so one section inherits another. readProperties and resolveFileName find and
 * read the file, relative to PERFORMANCE_DRIVER_HOME when that system property is set. The getters
 * give required, optional and numeric reads over the plain settings.
 */
package com.welnetia.jms.performance.driver;

import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.Properties;

public class Config {

    private static final String FILE_NAME = "perf-driver.properties";
    private Hashtable<String, String> properties;
    private Hashtable<String, String> environment;

    public Config(Hashtable<String, String> env, Hashtable<String, String> properties) {
        this.properties = properties;
        this.environment = env;
    }

    public String getHostDescriptor() {
        StringBuilder result = new StringBuilder();
        if (getEnvironment().containsKey("java.naming.provider.url")) {
            result.append(getEnvironment().get("java.naming.provider.url"));
        }
        else if (getEnvironment().containsKey("java.naming.factory.initial")) {
            result.append("local://");
            result.append(getEnvironment().get("java.naming.factory.initial"));
        }
        else {
            result.append("<Unknown Host>");
        }
        return result.toString();
    }

    /**
     * Missing and unparsable values both yield the default, so a value such as 5s quietly becomes
     * the default.
     */
    public long getLongPropertyValue(String key, long defaultValue) {
        long result;
        if (properties.containsKey(key)) {
            try {
                result = Long.valueOf(properties.get(key));
            } catch (Exception e) {
                result = defaultValue;
            }
        }
        else {
            result = defaultValue;
        }
        return result;
    }

    public String get(String key) {
        return getRequiredPropertyValue(key);
    }


    /**
     * When the key is absent, throws IllegalStateException naming the key and the resolved path of
     * the properties file.
     */
    public String getRequiredPropertyValue(String key) throws IllegalStateException {
        if (properties.containsKey(key)) {
            try {
                return String.valueOf(properties.get(key));
            }
            catch (Exception e) {
                throw new IllegalStateException(
                        key + " is a required but missing key  Try adding it to the configuration file " +
                                resolveFileName(FILE_NAME, "conf")  + '.', e);
            }
        }
        else {
            throw new IllegalStateException(
                    key + " is a required but missing key.  Try adding it to the configuration file " +
                            resolveFileName(FILE_NAME, "conf")  + '.');
        }
    }


    /**
     * True whenever the key is present, because a Hashtable holds no null values and so the lookup
     * never yields null for a stored key.
     */
    public boolean hasPropertyValue(String key) {
        return null != getPropertyValue(key, null);
    }

    public String getPropertyValue(String key, String defaultValue) throws IllegalStateException {
        String result;
        if (properties.containsKey(key)) {
            try {
                result = String.valueOf(properties.get(key));
            }
            catch (Exception e) {
                result = defaultValue;
            }
        }
        else {
            result = defaultValue;
        }
        return result;
    }

    public Hashtable<String, String> getEnvironment() {
        return environment;
    }

    /**
     * Keys starting with prefix plus env. go to the environment with that part stripped. Other
     * keys with the prefix go to the settings with the prefix stripped, and all remaining keys are
     * ignored. With prefix control., control.env.java.naming.provider.url becomes environment key
     * java.naming.provider.url, and control.destination.name becomes setting destination.name.
     */
    static Config loadConfig(Properties props, String prefix, Config parent) {
        Hashtable<String, String> env = new Hashtable<String, String>();
        Hashtable<String, String> properties = new Hashtable<String, String>();
        // Parent entries are copied first, so the section's own keys override them and keys it
        // leaves unset are inherited.
        if (parent != null) {
            env.putAll(parent.environment);
            properties.putAll(parent.properties);
        }
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            // Tested before the plain prefix because every env key also starts with the prefix and
            // would otherwise land in the settings as env.something.
            if (key.startsWith(prefix + "env.")) {
                key = key.substring((prefix + "env.").length());
                env.put(key, value);
            } else if (key.startsWith(prefix)) {
                properties.put(key.substring(prefix.length()), value);
            }
        }
        return new Config(env, properties);
    }

    static Config loadConfig(Properties props, String prefix) {
        return loadConfig(props, prefix, null);
    }

    static Properties readProperties() {
        Properties props = null;
        String fileName = resolveFileName(FILE_NAME, "conf");

        try (FileReader reader = new FileReader(fileName)) {
            props = new Properties();
            props.load(reader);
        }
        catch (Exception e) {
            // Any read or parse failure ends the process, so callers never get a null Properties
            // back.
            Logger.log("Could not find properties file %s.  Please ensure the file is in the current working directory.", fileName);
            System.exit(1);
        }
        return props;
    }

    /**
     * With PERFORMANCE_DRIVER_HOME=/opt/d, the arguments perf-driver.properties and conf give
     * /opt/d/conf/perf-driver.properties on a slash separator. Without it, the bare name resolves
     * against the working directory.
     */
    static String resolveFileName(String fileName, String subdir) {
        String homeDir = getSpecificHomeDirectory();
        if (homeDir != null) {
            fileName = homeDir + File.separator + subdir + File.separator + fileName;
        }
        return fileName;
    }

    /**
     * A JVM system property set with -D, not an environment variable.
     */
    static String getSpecificHomeDirectory() {
        return System.getProperty("PERFORMANCE_DRIVER_HOME", null);
    }

}
