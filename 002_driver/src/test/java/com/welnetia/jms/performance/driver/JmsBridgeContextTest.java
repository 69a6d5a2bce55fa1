/*
 * Checks that the bridge from JmsBridgeContext copies bytes messages, with their string and int
 * properties, from the orders queue on the left broker to the orders queue on the right broker.
 * bridge() records a destination announcement, builds driver, left and right configs from one
 * Properties set, initialises the static context and starts production. Each test then sends on a
 * left session and receives on a right one, and the first also checks that forwarding stops once
 * the returned future completes.
 */
package com.welnetia.jms.performance.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welnetia.jms.performance.driver.bridge.JmsBridgeContext;

import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class JmsBridgeContextTest {

    @Rule
    public Brokers brokers = new Brokers();

    @After
    public void reset() {
        // get() reads a context that init stores statically, so clearing it after every test keeps
        // one test's bridge out of the next.
        JmsBridgeContext.reset();
    }

    private ScheduledFuture<?> bridge(String strategy) throws Exception {
        ActiveMQTextMessage announcement = new ActiveMQTextMessage();
        // Recorded before init; it names the orders queue that send writes to and the consumers
        // read from.
        announcement.setText("orders,queue,null");
        DestinationRecorder.get().record(announcement);
        Properties props = Brokers.settings();
        // The first test blocks on the returned future before checking that nothing more is
        // forwarded, so a short delay keeps that wait brief.
        props.setProperty("driver.iterationDelayInSeconds", "1");
        // With null the property stays unset and the config's default strategy applies.
        if (strategy != null) {
            props.setProperty("driver.destination.strategy", strategy);
        }
        JmsBridgeContext.init(Config.loadConfig(props, "driver."),
                new BasicProviderManager(Config.loadConfig(props, "left.")),
                new BasicProviderManager(Config.loadConfig(props, "right.")));
        return JmsBridgeContext.get().produceMessages();
    }

    private static void send(Session session, String body, String property) throws Exception {
        MessageProducer producer = session.createProducer(session.createQueue("orders"));
        BytesMessage message = session.createBytesMessage();
        message.writeBytes(body.getBytes("UTF-8"));
        message.setStringProperty("customer", property);
        // For "first order" this is 11; assertForwarded compares it, so an int property must
        // survive the bridge as well as a string one.
        message.setIntProperty("lines", body.length());
        producer.send(message);
    }

    private static void assertForwarded(MessageConsumer consumer, String body, String property) throws Exception {
        // receive gives null after five seconds without a message, and the next line then fails
        // with a NullPointerException rather than an assertion.
        BytesMessage message = (BytesMessage) consumer.receive(5000);
        byte[] bytes = new byte[(int) message.getBodyLength()];
        message.readBytes(bytes);
        assertArrayEquals(body.getBytes("UTF-8"), bytes);
        assertEquals(property, message.getStringProperty("customer"));
        assertEquals(body.length(), message.getIntProperty("lines"));
    }

    @Test
    public void bytesMessagesAreForwardedUntilTheIterationEnds() throws Exception {
        Connection left = Brokers.connect("left");
        Connection right = Brokers.connect("right");
        try {
            ScheduledFuture<?> production = bridge(null);
            Session leftSession = left.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Session rightSession = right.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = rightSession.createConsumer(rightSession.createQueue("orders"));
            send(leftSession, "first order", "acme");
            // Had this text message reached the right queue before the second bytes message, the
            // cast in the second assertForwarded would fail.
            leftSession.createProducer(leftSession.createQueue("orders")).send(leftSession.createTextMessage("not bytes"));
            send(leftSession, "second order", "initech");

            assertForwarded(consumer, "first order", "acme");
            assertForwarded(consumer, "second order", "initech");

            // Waits for the production run to end; a message sent after it must not appear within
            // half a second.
            production.get();
            send(leftSession, "after the iteration", "acme");
            assertNull(consumer.receive(500));
        } finally {
            // In finally so that a failing assertion still closes both connections.
            left.close();
            right.close();
        }
    }

    @Test
    public void theSessionStrategyCreatesTheRightDestinationByKind() throws Exception {
        Connection left = Brokers.connect("left");
        Connection right = Brokers.connect("right");
        try {
            bridge("session");
            Session leftSession = left.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Session rightSession = right.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = rightSession.createConsumer(rightSession.createQueue("orders"));
            send(leftSession, "an order", "acme");
            assertForwarded(consumer, "an order", "acme");
        } finally {
            left.close();
            right.close();
        }
    }
}
