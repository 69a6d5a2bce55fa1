/*
 * Drives the control side of the performance driver against the Brokers rule. Announcements on
 * perf.control are recorded by DestinationRecorder and turned into destination names. The other
 * tests cover BasicProviderManager mapping recorded kinds to lookup names and pinging its
 * provider, StartPerfDriver.main retrying when no client has announced, and
 * JarSeekingURLClassLoader picking jars from a folder. TemporaryFolder serves as the driver home
 * and the library folder.
 */
package com.welnetia.jms.performance.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControlProviderManagerTest {

    @Rule
    public Brokers brokers = new Brokers();

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The control config is loaded with right. as its parent, so it reaches the right broker
     * unless it overrides the environment.
     */
    private static Config control(Properties props) {
        return Config.loadConfig(props, "control.", Config.loadConfig(props, "right."));
    }

    @Test
    public void awaitClientsRecordsTheAnnouncementsNewerThanTheBaseline() throws Exception {
        Brokers.announce("stale,queue,null");
        // The pauses put the stale announcement strictly before the baseline timestamp and the
        // next two strictly after it.
        Thread.sleep(5);
        ControlProviderManager manager = new ControlProviderManager(control(Brokers.settings()), System.currentTimeMillis());
        Thread.sleep(5);
        Brokers.announce("orders,queue,null");
        // The format durable-%s turns prices into durable-prices, while null leaves orders
        // unchanged.
        Brokers.announce("prices,topic,durable-%s");

        long start = System.currentTimeMillis();
        manager.awaitClients();

        // The 300 ms matches control.automation.delay in the settings.
        assertTrue(System.currentTimeMillis() - start >= 300);
        String[] names = manager.getDestinationNames();
        // Sorted because the order of the names is not asserted.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"durable-prices", "orders"}, names);
        // Kinds are stored under the announced name, not the formatted one, and the stale
        // announcement is absent.
        assertEquals("topic", DestinationRecorder.get().getKind("prices"));
        assertEquals("queue", DestinationRecorder.get().getKind("orders"));
        assertNull(DestinationRecorder.get().getKind("stale"));
    }

    @Test
    public void theSessionStrategyCreatesTheControlQueueFromASession() throws Exception {
        Properties props = Brokers.settings();
        props.setProperty("control.destination.strategy", "session");
        // A baseline 1 ms in the past makes the next announcement count as newer.
        ControlProviderManager manager = new ControlProviderManager(control(props), System.currentTimeMillis() - 1);
        // Building the manager has opened no client connection to the right broker yet.
        assertEquals(0, brokers.rightConnections());
        Brokers.announce("orders,queue,null");
        manager.awaitClients();
        assertArrayEquals(new String[] {"orders"}, manager.getDestinationNames());
    }

    @Test
    public void withNoClientsMainWarnsAndRetriesAfterTheAwaitClientDelay() throws Exception {
        Properties props = Brokers.settings();
        props.setProperty("driver.awaitClientDelayInSeconds", "1");
        File conf = home.newFolder("conf");
        FileWriter writer = new FileWriter(new File(conf, "perf-driver.properties"));
        // Written to conf/perf-driver.properties under the home that main finds through
        // PERFORMANCE_DRIVER_HOME. With nothing announced and a 1 second await delay, main keeps
        // retrying.
        props.store(writer, null);
        writer.close();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream originalOut = System.out;
        System.setProperty("PERFORMANCE_DRIVER_HOME", home.getRoot().getPath());
        System.setOut(new PrintStream(output, true));
        Thread driver = new Thread(() -> {
            try {
                StartPerfDriver.main();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            driver.start();
            long deadline = System.currentTimeMillis() + 20000;
            // split gives three pieces only once the phrase has appeared twice with more output
            // after it, which shows main went on to a further iteration.
            while (output.toString().split("Retrying in 1 seconds").length < 3) {
                if (System.currentTimeMillis() > deadline) {
                    fail(output.toString());
                }
                Thread.sleep(20);
            }
            // main keeps looping, so its thread is interrupted and joined with a timeout.
            driver.interrupt();
            driver.join(10000);
        } finally {
            // Restores System.out and the home property even when the wait fails.
            System.setOut(originalOut);
            System.clearProperty("PERFORMANCE_DRIVER_HOME");
        }
        String log = output.toString();
        assertTrue(log, log.contains("WARNING: No messages were found on the control queue."));
        assertTrue(log, log.contains("Awaiting clients for iteration 2....."));
    }

    @Test
    public void aRecordNeedsNameKindAndFormat() throws Exception {
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        // A body with only two fields makes the reading of the third throw
        // ArrayIndexOutOfBoundsException.
        message.setText("orders,queue");
        try {
            DestinationRecorder.get().record(message);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        // A null message is ignored, and the failed record left nothing behind.
        DestinationRecorder.get().record(null);
        assertEquals(0, DestinationRecorder.get().getDestinationNames().length);
    }

    @Test
    public void lookupNamesFollowTheRecordedKind() throws Exception {
        BasicProviderManager manager = new BasicProviderManager(Config.loadConfig(Brokers.settings(), "left."));
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setText("prices,topic,null");
        DestinationRecorder.get().record(message);
        message.setText("orders,QUEUE,null");
        DestinationRecorder.get().record(message);
        message.setText("audit,durable-topic,null");
        DestinationRecorder.get().record(message);

        // Kinds match regardless of case: topic and queue select their lookup formats, while
        // durable-topic has no lookup name.
        assertEquals("dynamicTopics/prices", manager.getLookupName("prices"));
        assertEquals("dynamicQueues/orders", manager.getLookupName("orders"));
        assertNull(manager.getLookupName("audit"));
        // The lookup resolves to a Queue named orders on the left side.
        assertEquals("orders", ((javax.jms.Queue) manager.lookupDestination("orders")).getQueueName());
    }

    @Test
    public void pingRethrowsAFailedConnection() throws Exception {
        Properties props = Brokers.settings();
        // No broker named missing is running and create=false prevents one being made, so ping
        // throws.
        props.setProperty("left.env.java.naming.provider.url", "vm://missing?create=false");
        BasicProviderManager manager = new BasicProviderManager(Config.loadConfig(props, "left."));
        try {
            manager.ping();
            fail();
        } catch (javax.jms.JMSException expected) {
        }
        // The default settings ping without error.
        new BasicProviderManager(Config.loadConfig(Brokers.settings(), "left.")).ping();
    }

    @Test
    public void theProviderClassLoaderTakesTheJarsOfItsFolder() throws Exception {
        File lib = home.newFolder("lib");
        File jar = new File(lib, "provider.jar");
        jar.createNewFile();
        new File(lib, "notes.txt").createNewFile();
        JarSeekingURLClassLoader loader = new JarSeekingURLClassLoader(lib);
        // The empty file counts as a jar by its name, and the .txt file is skipped.
        assertArrayEquals(new Object[] {jar.toURI().toURL()}, loader.getURLs());
        assertEquals(JarSeekingURLClassLoader.class.getClassLoader(), loader.getParent());
        // A missing folder gives no URLs, because listFiles returns null for it.
        assertEquals(0, new JarSeekingURLClassLoader(new File(lib, "missing")).getURLs().length);
    }
}
