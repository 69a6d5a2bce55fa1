/*
 * Connects the driver to one JMS provider described by a Config. The constructor loads the
 * provider jars into their own class loader. While that loader is the thread's context loader, it
 * builds a JNDI InitialContext from the config's environment and looks up the connection factory.
 * Every later connection comes from that factory. Subclasses share the process-wide
 * DestinationRecorder, whose recorded kinds decide how a destination name becomes a JNDI lookup
 * name.
 */
package com.welnetia.jms.performance.driver;

import java.io.File;
import java.net.MalformedURLException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public abstract class AbstractProviderManager {

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String CONNECTION_FACTORY_NAME = "connection.factory.name";
    /**
     * One recorder instance serves every manager, so names recorded through the control manager
     * are visible to the bridge managers' lookups.
     */
    protected static DestinationRecorder destinationRecorder = DestinationRecorder.get();
    private static final String AUTOMATION_DELAY = "automation.delay";

    /**
     * Five seconds in milliseconds, used when automation.delay is absent or not a number.
     */
    private static final long AUTOMATION_DELAY_DEFAULT = 5 * 1000L;

    protected Config config;
    protected InitialContext initialContext;
    protected ConnectionFactory connectionFactory;

    protected ClassLoader classLoader;


    protected AbstractProviderManager(Config config) throws NamingException {
        this.config = config;

        // The configured location, lib/ by default, is prefixed with the home directory's lib
        // folder when PERFORMANCE_DRIVER_HOME is set, and used as given otherwise.
        String libraryLocation = Config.resolveFileName(getLibrariesLocation(config), "lib");
        Logger.log("Loading libraries for " + config.getHostDescriptor() + " from " + libraryLocation);
        try {
            classLoader = new JarSeekingURLClassLoader(new File(libraryLocation));
        } catch (MalformedURLException e) {
            Logger.log("FATAL: Unable to load JMS Provider libraries from " + libraryLocation);
            Logger.log(e);
            // Without the provider classes no factory can be looked up, so the process ends
            // instead of continuing.
            System.exit(1);
        }

        // create the initial context with the provider libraries as context classloader
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        // JNDI finds the provider's initial context factory through the thread context class
        // loader, so the provider jars must be visible to it here.
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            initialContext = new InitialContext(config.getEnvironment());
            connectionFactory = (ConnectionFactory) initialContext.lookup(config.get(CONNECTION_FACTORY_NAME));
        } finally {
            // Restored even when construction or lookup throws, so the calling thread never keeps
            // the provider loader.
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    protected Connection createConnection() throws JMSException {
        // Both username and password must be set; either one alone falls back to the call without
        // credentials.
        if (hasUserCredentials()) {
            return connectionFactory.createConnection(config.get(USERNAME), config.get(PASSWORD));
        }
        return connectionFactory.createConnection();
    }

    /**
     * Checks reachability by opening and immediately closing one connection, then rethrows
     * whatever failed; a close failure is thrown even though connecting succeeded.
     */
    public void ping() throws Exception {
        Connection c = null;
        Exception exception = null;
        try {
            c = createConnection();
        } catch (Exception t) {
            exception = t;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (JMSException e) {
                    exception = e;
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    private boolean hasUserCredentials() {
        boolean hasUsername = config.hasPropertyValue(USERNAME);
        boolean hasPassword = config.hasPropertyValue(PASSWORD);
        return hasUsername && hasPassword;
    }

    public Destination lookupDestination(String name) throws NamingException {
        return (Destination) initialContext.lookup(getLookupName(name));
    }

    /**
     * Picks the topic or queue format case-insensitively from the kind recorded for this exact
     * name; other kinds give null. For example, kind queue with format queue/%s turns orders into
     * queue/orders.
     */
    protected String getLookupName(String name) {
        String kind = destinationRecorder.getKind(name);
        if (kind.equalsIgnoreCase("topic")) {
            return String.format(getTopicFormat(), name);
        }
        else if (kind.equalsIgnoreCase("queue")) {
            return String.format(getQueueFormat(), name);
        }
        return null;
    }

    /**
     * Milliseconds, read from automation.delay.
     */
    protected long getAutomationDelay() {
        return config.getLongPropertyValue(AUTOMATION_DELAY, AUTOMATION_DELAY_DEFAULT);
    }


    public String getTopicFormat() {
        return config.get("context.lookup.topic.format");
    }

    public String getQueueFormat() {
        return config.get("context.lookup.queue.format");
    }

    

    private String getLibrariesLocation(Config config) {
        return config.getPropertyValue("libraries.location", "lib/");
    }


}
