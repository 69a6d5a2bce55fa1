/*
 * JUnit rule that starts two embedded ActiveMQ brokers, named left and right, before each test and
 * stops them afterwards. It clears the shared DestinationRecorder first so that no recordings
 * carry over between tests. settings gives the matching driver properties, while connect and
 * announce reach the brokers over the in-VM transport.
 */
package com.welnetia.jms.performance.driver;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.rules.ExternalResource;

/**
 * Two embedded brokers, "left" and "right", standing in for the tcp ones, and driver settings that
 * point at them.
 */
public class Brokers extends ExternalResource {

    private final BrokerService left = broker("left");
    private final BrokerService right = broker("right");

    /**
     * Non-persistent and without JMX, so nothing is written to disk and no management beans are
     * registered.
     */
    private static BrokerService broker(String name) {
        BrokerService broker = new BrokerService();
        broker.setBrokerName(name);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        return broker;
    }

    @Override
    protected void before() throws Exception {
        DestinationRecorder.get().reset();
        left.start();
        right.start();
    }

    @Override
    protected void after() {
        try {
            left.stop();
            right.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Settings for left., right. and control. (on the right broker) as conf/perf-driver.properties
     * has them.
     */
    public static Properties settings() {
        Properties props = new Properties();
        for (String side : new String[] {"left", "right"}) {
            props.setProperty(side + ".env.java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
            // create=false makes the vm URL join the running broker of that name instead of
            // creating a new one.
            props.setProperty(side + ".env.java.naming.provider.url", "vm://" + side + "?create=false");
            props.setProperty(side + ".connection.factory.name", "ConnectionFactory");
            // The dynamicQueues and dynamicTopics prefixes let the ActiveMQ JNDI context hand out
            // a destination for any name looked up.
            props.setProperty(side + ".context.lookup.queue.format", "dynamicQueues/%s");
            props.setProperty(side + ".context.lookup.topic.format", "dynamicTopics/%s");
            // When this folder holds no jars, the provider class loader adds nothing and ActiveMQ
            // is loaded through its parent.
            props.setProperty(side + ".libraries.location", "target/no-provider-jars");
        }
        props.setProperty("control.destination.name", "perf.control");
        // ControlProviderManagerTest expects awaitClients to take at least these 300 ms.
        props.setProperty("control.automation.delay", "300");
        return props;
    }

    public int rightConnections() throws Exception {
        // Used to show that building a manager opens no connection to the right broker.
        return right.getBroker().getClients().length;
    }

    /**
     * Started so that consumers on it receive messages.
     */
    public static Connection connect(String side) throws Exception {
        Connection connection = new ActiveMQConnectionFactory("vm://" + side + "?create=false").createConnection();
        connection.start();
        return connection;
    }

    /**
     * What a performance client does to announce a destination.
     */
    public static void announce(String body) throws Exception {
        // The body is "name,kind,format", sent to perf.control on the right broker; the connection
        // is closed even if sending fails.
        Connection connection = connect("right");
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("perf.control"));
            Message message = session.createTextMessage(body);
            producer.send(message);
        } finally {
            connection.close();
        }
    }
}
