/*
 * Reads the control queue on which performance clients announce the destinations they use. Each
 * instance holds a baseline timestamp, and only control messages stamped after it count, so
 * announcements from earlier iterations are ignored. awaitClients keeps listening while
 * announcements keep arriving and hands each one to the shared DestinationRecorder. start instead
 * drains stale messages and records at most one fresh one. Each call opens and closes its own
 * connection from the inherited factory.
 */
package com.welnetia.jms.performance.driver;

import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.NamingException;

public class ControlProviderManager extends AbstractProviderManager {

    public static final String DESTINATION_NAME = "destination.name";

    /**
     * Resolved once in the constructor, after the superclass has built the factory and context it
     * depends on.
     */
    private final Destination controlDestination;
    private long baselineTs;

    protected ControlProviderManager(Config config, long baselineTs) throws NamingException {
        super(config);
        this.baselineTs = baselineTs;
        controlDestination = getControlQueueDestination(config);
    }

    private Destination getControlQueueDestination(Config config) throws NamingException {
        String controlDestinationName = config.get(DESTINATION_NAME);
        // Only the strategy value session, in any letter case, creates the queue by name through a
        // JMS session. Any other value, including the default context.lookup, looks the queue up
        // in JNDI through the queue format.
        if ("session".equalsIgnoreCase(config.getPropertyValue("destination.strategy",
                "context.lookup"))) {
            Connection c = null;
            Session s = null;
            try {
                c = createConnection();
                s = c.createSession(true, Session.AUTO_ACKNOWLEDGE);
                return s.createQueue(controlDestinationName);
            } catch (Exception e) {
                Logger.log("WARNING: error accessing the control queue destination name '" + controlDestinationName +
                        "' .", e);
                // Rethrown unchecked so the constructor fails instead of leaving the destination
                // unset.
                throw new RuntimeException(e);
            } finally {
                // The queue is only a name, so it outlives the connection, which closes the session.
                if (c != null) {
                    try {
                        c.close();
                    }
                    catch (Exception e) {
                        Logger.log("WARNING: Failed to close control queue connection.");
                        Logger.log(e);
                    }
                }
            }
        } else {
            // For example, format queue/%s and destination.name ctl give the JNDI name queue/ctl.
            String queueName = String.format(getQueueFormat(), controlDestinationName);
            return (Destination) initialContext.lookup(queueName);
        }
    }

    public String[] getDestinationNames() {
        return destinationRecorder.getDestinationNames();
    }

    public void start() throws Exception {
        Message message = drain(controlDestination, Session.AUTO_ACKNOWLEDGE);
        // Checked again because drain can return an older message that was received just before
        // its deadline.
        if (message != null && message.getJMSTimestamp() >= baselineTs) {
            destinationRecorder.record(message);
        }
    }

    /**
     * Polls every 300 ms for up to 10 seconds, counting and discarding messages older than the
     * baseline, and returns the first message at or after it. If none arrives, the last poll's
     * result comes back, which is usually null. Failures are logged and give null. Because the
     * session is transacted, JMS ignores the acknowledgeMode argument.
     */
    protected Message drain(Destination destination, int acknowledgeMode) throws Exception {
        Connection c = null;
        Session s = null;
        try {
            c = createConnection();
            s = c.createSession(true, acknowledgeMode);
            MessageConsumer consumer = s.createConsumer(destination);
            c.start();
            Message message = null;
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
            int messageCount = 0;
            while (System.currentTimeMillis() < deadline) {
                message = consumer.receive(TimeUnit.MILLISECONDS.toMillis(300));
                if (message != null && message.getJMSTimestamp() >= baselineTs) {
                    break;
                } else if (message != null) {
                    messageCount++;
                }
            }
            Logger.log("INFO: Drained " + messageCount + " messages.");
            // Committed, so closing the transacted session does not put the drained messages back.
            s.commit();
            c.stop();
            consumer.close();

            return message;

        } catch (Exception e) {
            Logger.log("WARNING: Failure to drain control queue.");
            Logger.log("Has a problem developed talking to the external broker?");
            Logger.log("This may lead to an over-production of messages on more destinations than expected.  Continuing.");
            Logger.log(e);
            Logger.log();
            return null;

        } finally {
            if (s != null) {
                try {
                    s.close();
                }
                catch (Exception e) {
                    Logger.log("WARNING: Failed to close draining session.");
                    Logger.log("Has a problem developed talking to the external broker?");
                    Logger.log("This may lead to a thread resource issue on this box if it persists.  Continuing.");
                    Logger.log(e);
                    Logger.log();
                }
            }
            if (c != null) {
                try {
                    c.close();
                }
                catch (Exception e) {
                    Logger.log("WARNING: Failed to close draining session.");
                    Logger.log("Has a problem developed talking to the external broker?");
                    Logger.log("This may lead to a thread resource issue on this box if it persists.  Continuing.");
                    Logger.log(e);
                    Logger.log();
                }
            }
        }

    }

    /**
     * Blocks until the control queue has been quiet for the automation delay, recording each
     * message newer than the baseline. Every fresh message pushes the deadline out again: with the
     * 5000 ms default, messages at 1 s and 3 s end the wait near 8 s. Errors are logged and
     * swallowed, and whatever was recorded before them is kept.
     */
    public void awaitClients() throws Exception {
        Connection c = null;
        Session s = null;
        try {
            c = createConnection();
            // Not transacted, so each received message is acknowledged on receipt, including older
            // ones that are skipped.
            s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = s.createConsumer(controlDestination);
            c.start();
            long deadline = System.currentTimeMillis() + getAutomationDelay();
            int recordedMessages = 0;
            while (System.currentTimeMillis() < deadline) {
                Message message = consumer.receive(TimeUnit.MILLISECONDS.toMillis(500));
                // Requires a timestamp strictly newer than the baseline, unlike drain, which also
                // accepts an equal one.
                if (message != null && message.getJMSTimestamp() > baselineTs) {
                    destinationRecorder.record(message);
                    recordedMessages++;
                    deadline = System.currentTimeMillis() + getAutomationDelay();
                }

            }

            Logger.log("INFO: Received " + recordedMessages + " messages from the control queue.");
            c.stop();
            consumer.close();

        } catch (Exception e) {
            Logger.log("WARNING: Failure while reading control queue.");
            Logger.log("Has a problem developed talking to the external broker?");
            Logger.log("This may lead to an under-production of messages on fewer destinations than expected.  Continuing.");
            Logger.log(e);
            Logger.log();

        } finally {
            if (s != null) {
                try {
                    s.close();
                }
                catch (Exception e) {
                    Logger.log("WARNING: Failed to close control queue session.");
                    Logger.log("Has a problem developed talking to the external broker?");
                    Logger.log("This may lead to a thread resource issue on this box if it persists.  Continuing.");
                    Logger.log(e);
                    Logger.log();
                }
            }
            if (c != null) {
                try {
                    c.close();
                }
                catch (Exception e) {
                    Logger.log("WARNING: Failed to close control queue connection.");
                    Logger.log("Has a problem developed talking to the external broker?");
                    Logger.log("This may lead to a thread resource issue on this box if it persists.  Continuing.");
                    Logger.log(e);
                    Logger.log();
                }
            }
        }
    }
}
