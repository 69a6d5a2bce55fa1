/*
 * Checks Config.loadConfig, which picks keys by prefix, moves env.* keys into the JNDI environment
 * without that prefix, and lets a parent Config supply keys the child lacks. It also checks the
 * error for a missing key, long parsing with defaults, and the host descriptor.
 */
package com.welnetia.jms.performance.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void controlSettingsSplitEnvironmentAndInheritTheRightSide() {
        Properties props = Brokers.settings();
        props.setProperty("control.connection.factory.name", "ControlFactory");
        props.setProperty("control.env.java.naming.security.principal", "driver");

        Config right = Config.loadConfig(props, "right.");
        Config control = Config.loadConfig(props, "control.", right);

        // control takes the provider URL from right's environment, adds its own principal, and
        // overrides the factory name.
        assertEquals("vm://right?create=false", control.getEnvironment().get("java.naming.provider.url"));
        assertEquals("driver", control.getEnvironment().get("java.naming.security.principal"));
        assertEquals("ControlFactory", control.get("connection.factory.name"));
        assertEquals("ConnectionFactory", right.get("connection.factory.name"));
        assertEquals("perf.control", control.get("destination.name"));
        // destination.name exists only under control., and env keys cannot be read as plain
        // properties, nor plain keys as environment entries.
        assertFalse(right.hasPropertyValue("destination.name"));
        assertFalse(control.hasPropertyValue("env.java.naming.provider.url"));
        assertFalse(control.getEnvironment().containsKey("connection.factory.name"));
    }

    @Test
    public void aMissingRequiredKeyNamesTheConfFile() {
        // The property is set before loading and cleared in finally, so no other test sees this
        // home.
        System.setProperty("PERFORMANCE_DRIVER_HOME", "/opt/perf");
        try {
            Config.loadConfig(Brokers.settings(), "left.").get("destination.name");
            fail();
        } catch (IllegalStateException e) {
            // The expected path joins the home, conf and the file name with the platform
            // separator.
            assertTrue(e.getMessage(), e.getMessage().contains(
                    "/opt/perf" + File.separator + "conf" + File.separator + "perf-driver.properties"));
        } finally {
            System.clearProperty("PERFORMANCE_DRIVER_HOME");
        }
    }

    @Test
    public void longValuesFallBackToTheDefaultWhenMissingOrUnparsable() {
        Properties props = new Properties();
        // "abc" cannot be parsed, so the default 600 is returned; "3" is read as 3;
        // automation.delay is absent under driver., so the default 7 is returned.
        props.setProperty("driver.iterationDelayInSeconds", "abc");
        props.setProperty("driver.awaitClientDelayInSeconds", "3");
        Config driver = Config.loadConfig(props, "driver.");
        assertEquals(600, driver.getLongPropertyValue("iterationDelayInSeconds", 600));
        assertEquals(3, driver.getLongPropertyValue("awaitClientDelayInSeconds", 10));
        assertEquals(7, driver.getLongPropertyValue("automation.delay", 7));
    }

    @Test
    public void theHostDescriptorNamesTheProviderUrlElseTheFactory() {
        Hashtable<String, String> env = new Hashtable<String, String>();
        Hashtable<String, String> properties = new Hashtable<String, String>();
        assertEquals("<Unknown Host>", new Config(env, properties).getHostDescriptor());
        env.put("java.naming.factory.initial", "org.example.Factory");
        assertEquals("local://org.example.Factory", new Config(env, properties).getHostDescriptor());
        env.put("java.naming.provider.url", "tcp://localhost:61616");
        assertEquals("tcp://localhost:61616", new Config(env, properties).getHostDescriptor());
    }
}
