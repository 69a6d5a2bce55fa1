/*
 * Runs the driver end to end against queue manager StandIn.QM. Each test puts MQ messages through
 * StandIn, consumes them on a CLIENT_INDIVIDUAL_ACKNOWLEDGE session and reads the queue depth.
 * Depth stays up after delivery and drops only after acknowledgement, so depth shows which
 * messages were really removed. The tests cover factory construction through a naming lookup,
 * listener and synchronous receive, redelivery after a consumer closes, ONE and ALL distribution,
 * temporary queues and connection close. session() stores the connection in a field, and the
 * @After method closes it.
 */
package com.welnetia.jms.driver.mq;

import static com.welnetia.jms.driver.mq.StandIn.complete;
import static com.welnetia.jms.driver.mq.StandIn.depth;
import static com.welnetia.jms.driver.mq.StandIn.put;
import static com.welnetia.jms.driver.mq.StandIn.text;
import static com.welnetia.jms.driver.mq.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQMessage;
import com.ibm.mq.jms.MQConnectionFactory;
import com.welnetia.jms.driver.mq.QueueConfiguration.Distribution;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.After;
import org.junit.Test;

public class QueueConsumerSessionTest
{
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh queue name and
     * never sees another test's messages.
     */
    private final String queueName = StandIn.newQueueName();
    private Connection connection;

    @After
    public void close() throws JMSException
    {
        // Tests that close the connection themselves set the field to null so it is not closed
        // twice.
        if (connection != null)
        {
            connection.close();
        }
    }

    private Session session(MQDriverConfiguration configuration) throws JMSException
    {
        connection = StandIn.connect(configuration);
        // consumer() casts to QueueConsumer, which needs this non-transacted individual
        // acknowledge session.
        return connection.createSession(false, KMQConnectionFactory.CLIENT_INDIVIDUAL_ACKNOWLEDGE);
    }

    private QueueConsumer consumer(Session session) throws JMSException
    {
        return (QueueConsumer) session.createConsumer(session.createQueue(queueName));
    }

    private static InitialContext contextWith(Object factory) throws NamingException
    {
        // InitialContext(true) defers initialization, so no naming provider is needed; lookup
        // returns the given object for any name.
        return new InitialContext(true)
        {
            @Override
            public Object lookup(String name)
            {
                return factory;
            }
        };
    }

    @Test
    public void theFactoryConnectsAndTheMetaDataNamesDriverAndProvider() throws Exception
    {
        connection = StandIn.connect(new MQDriverConfigurationBuilder().done());
        assertEquals("Welnetia Corporation IBM MQ driver and IBM MQ in-memory stand-in",
            connection.getMetaData().getJMSProviderName());
        assertEquals(1, connection.getMetaData().getJMSMajorVersion());

        // An MQConnectionFactory naming the same queue manager is accepted as the looked-up
        // object, and a connection is opened and closed through it.
        MQConnectionFactory looked = new MQConnectionFactory();
        looked.setQueueManager(StandIn.QM);
        new KMQConnectionFactory(contextWith(looked), "jms/QM", null, new MQDriverConfigurationBuilder().done())
            .createConnection().close();
        // A proxy that implements only ConnectionFactory, and a lookup that yields null, are both
        // refused with JMSException when the factory is constructed.
        Object otherFactory = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConnectionFactory.class},
            (proxy, method, args) -> null);
        for (Object other : new Object[] {otherFactory, null})
        {
            try
            {
                new KMQConnectionFactory(contextWith(other), "jms/QM", null, new MQDriverConfigurationBuilder().done());
                fail();
            }
            catch (JMSException expected)
            {
            }
        }
    }

    @Test
    public void aListenerGetsTextAndBytesOnTheReaderThreadAndAcknowledgesEach() throws Exception
    {
        MQMessage bytes = new MQMessage();
        // No format is set on this message, so it arrives as a BytesMessage, while the
        // string-format one arrives as a TextMessage.
        bytes.write(new byte[] {1, 2, 3});
        put(queueName, text("hello"), bytes);
        QueueConsumer consumer = consumer(session(new MQDriverConfigurationBuilder().done()));
        StandIn.Collector collector = new StandIn.Collector();
        consumer.setMessageListener(collector);

        waitFor(collector.messages, 2);
        assertEquals("hello", ((TextMessage) collector.messages.get(0)).getText());
        byte[] body = new byte[3];
        ((BytesMessage) collector.messages.get(1)).readBytes(body);
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), ByteBuffer.wrap(body));
        // Listeners run on the driver's thread whose name begins with kzmq_receive_; the failure
        // message shows the actual name.
        assertTrue(collector.threads.get(0), collector.threads.get(0).startsWith("kzmq_receive_"));
        for (Message message : collector.messages)
        {
            // complete waits for each acknowledgement callback, so the depth check runs only after
            // both have finished.
            complete(completed -> consumer.acknowledge(message, completed));
        }
        assertEquals(0, depth(queueName));
    }

    @Test
    public void closingAConsumerPutsItsUnacknowledgedMessagesBackForTheNext() throws Exception
    {
        put(queueName, text("one"), text("two"));
        Session session = session(new MQDriverConfigurationBuilder().done());
        QueueConsumer first = consumer(session);
        StandIn.Collector collector = new StandIn.Collector();
        first.setMessageListener(collector);
        waitFor(collector.messages, 2);
        // Only "one" is acknowledged before close, so "two" stays on the queue, delivered but
        // unacknowledged.
        complete(completed -> first.acknowledge(collector.messages.get(0), completed));
        complete(first::close);
        // On its first delivery "two" was not flagged as redelivered.
        assertFalse(collector.messages.get(1).getJMSRedelivered());

        QueueConsumer next = consumer(session);
        StandIn.Collector nextCollector = new StandIn.Collector();
        next.setMessageListener(nextCollector);
        waitFor(nextCollector.messages, 1);
        assertEquals("two", ((TextMessage) nextCollector.messages.get(0)).getText());
        // A new consumer on the same session receives "two" again, flagged as redelivered; depth 1
        // shows it has still not been removed.
        assertTrue(nextCollector.messages.get(0).getJMSRedelivered());
        assertEquals(1, depth(queueName));
    }

    @Test
    public void synchronousReceiveOnOneThreadAcknowledgedByMessageId() throws Exception
    {
        put(queueName, text("one"), text("two"));
        QueueConsumer consumer = consumer(session(new MQDriverConfigurationBuilder().done()));

        // receiveNoWait and receive(timeout) return messages in put order and return null once the
        // queue is empty.
        Message one = consumer.receiveNoWait();
        Message two = consumer.receive(1000);
        assertEquals("one", ((TextMessage) one).getText());
        assertEquals("two", ((TextMessage) two).getText());
        assertNull(consumer.receiveNoWait());
        // The put happens 200 ms later on another thread, so receive(5000) has to wait for it
        // instead of returning at once.
        StandIn.putAfter(200, queueName, text("three"));
        Message three = consumer.receive(5000);
        assertEquals("three", ((TextMessage) three).getText());
        assertNull(consumer.receive(100));
        for (Message message : new Message[] {one, two, three})
        {
            // Acknowledgement also works by ID: the JMSMessageID string is encoded as US-ASCII
            // bytes and wrapped in a ByteBuffer.
            ByteBuffer id = ByteBuffer.wrap(message.getJMSMessageID().getBytes(StandardCharsets.US_ASCII));
            complete(completed -> consumer.acknowledge(id, completed));
        }
        assertEquals(0, depth(queueName));

        // Exceptions do not cross threads, so the one thrown by a receive on a second thread is
        // captured here; the test expects a JMSException.
        AtomicReference<Exception> otherThread = new AtomicReference<>();
        Thread thread = new Thread(() ->
        {
            try
            {
                consumer.receiveNoWait();
            }
            catch (Exception e)
            {
                otherThread.set(e);
            }
        });
        thread.start();
        thread.join();
        assertTrue(otherThread.get() instanceof JMSException);

        // Once a listener is set, synchronous receive throws JMSException.
        consumer.setMessageListener(new StandIn.Collector());
        try
        {
            consumer.receiveNoWait();
            fail();
        }
        catch (JMSException expected)
        {
        }
    }

    @Test
    public void withOneEachMessageGoesToOneConsumer() throws Exception
    {
        Session session = session(new MQDriverConfigurationBuilder().done());
        StandIn.Collector first = new StandIn.Collector();
        StandIn.Collector second = new StandIn.Collector();
        consumer(session).setMessageListener(first);
        consumer(session).setMessageListener(second);
        // Both listeners are registered before any put, so both are active for every message.
        for (int i = 0; i < 20; i++)
        {
            put(queueName, text("m" + i));
        }
        long deadline = System.currentTimeMillis() + 5000;
        while (first.messages.size() + second.messages.size() < 20 && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(5);
        }
        // The extra 200 ms lets any duplicate delivery arrive; 20 deliveries with 20 distinct
        // texts show that each message reached exactly one collector.
        Thread.sleep(200);
        Set<String> texts = new HashSet<>();
        for (Message message : first.messages)
        {
            texts.add(((TextMessage) message).getText());
        }
        for (Message message : second.messages)
        {
            texts.add(((TextMessage) message).getText());
        }
        assertEquals(20, first.messages.size() + second.messages.size());
        assertEquals(20, texts.size());
    }

    @Test
    public void withAllEachMessageGoesToEveryConsumer() throws Exception
    {
        // ALL is configured for this test's queue only; other queues keep ONE.
        Session session = session(new MQDriverConfigurationBuilder().queue(queueName).distribution(Distribution.ALL).done().done());
        StandIn.Collector first = new StandIn.Collector();
        StandIn.Collector second = new StandIn.Collector();
        QueueConsumer firstConsumer = consumer(session);
        firstConsumer.setMessageListener(first);
        consumer(session).setMessageListener(second);
        put(queueName, text("a"), text("b"));
        waitFor(first.messages, 2);
        waitFor(second.messages, 2);
        Thread.sleep(200);
        assertEquals(2, first.messages.size());
        assertEquals(2, second.messages.size());
        // Both consumers hold "a" and "b", yet one acknowledgement by the first consumer takes
        // depth from 2 to 1.
        complete(completed -> firstConsumer.acknowledge(first.messages.get(0), completed));
        assertEquals(1, depth(queueName));
    }

    @Test
    public void aTemporaryQueueServesItsConsumerUntilDeleted() throws Exception
    {
        Session session = session(new MQDriverConfigurationBuilder().done());
        TemporaryQueue temporary = session.createTemporaryQueue();
        // The temporary queue is cast to the IBM MQ JMS class to get its base queue name, so
        // StandIn can put to it and read its depth directly.
        String name = ((com.ibm.mq.jms.MQQueue) temporary).getBaseQueueName();
        QueueConsumer consumer = (QueueConsumer) session.createConsumer(temporary);
        StandIn.Collector collector = new StandIn.Collector();
        consumer.setMessageListener(collector);

        put(name, text("reply"));
        waitFor(collector.messages, 1);
        assertEquals("reply", ((TextMessage) collector.messages.get(0)).getText());
        complete(completed -> consumer.acknowledge(collector.messages.get(0), completed));
        assertEquals(0, depth(name));

        // "unread" is delivered but never acknowledged, so depth stays 1 until delete() removes
        // the queue and depth reads 0.
        put(name, text("unread"));
        waitFor(collector.messages, 2);
        assertEquals(1, depth(name));
        temporary.delete();
        assertEquals(0, depth(name));
    }

    @Test
    public void aTemporaryQueueReceiveWaitsForItsReply() throws Exception
    {
        Session session = session(new MQDriverConfigurationBuilder().done());
        TemporaryQueue temporary = session.createTemporaryQueue();
        QueueConsumer consumer = (QueueConsumer) session.createConsumer(temporary);
        StandIn.putAfter(200, ((com.ibm.mq.jms.MQQueue) temporary).getBaseQueueName(), text("reply"));
        assertEquals("reply", ((TextMessage) consumer.receive(5000)).getText());
        // With the reply already consumed, a further receive(100) times out and returns null.
        assertNull(consumer.receive(100));
    }

    @Test
    public void otherModesGiveTheProviderSessionAndCloseReleasesEverything() throws Exception
    {
        Session session = session(new MQDriverConfigurationBuilder().done());
        // Any mode other than the individual one returns the provider's own session, whose class
        // is outside the driver's package and which keeps the requested mode.
        Session providerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        assertFalse(providerSession.getClass().getName().startsWith("com.welnetia"));
        assertEquals(Session.AUTO_ACKNOWLEDGE, providerSession.getAcknowledgeMode());
        try
        {
            // A transacted session in the individual mode is refused with JMSException.
            connection.createSession(true, KMQConnectionFactory.CLIENT_INDIVIDUAL_ACKNOWLEDGE);
            fail();
        }
        catch (JMSException expected)
        {
        }

        QueueConsumer consumer = consumer(session);
        TemporaryQueue temporary = session.createTemporaryQueue();
        String name = ((com.ibm.mq.jms.MQQueue) temporary).getBaseQueueName();
        put(name, text("pending"));
        assertEquals(1, depth(name));

        // Closing the connection empties the temporary queue and leaves the consumer unusable: its
        // receive throws a JMSException that names MQRC_HCONN_ERROR. Clearing the field stops
        // @After from closing the connection again.
        connection.close();
        connection = null;
        assertEquals(0, depth(name));
        try
        {
            consumer.receiveNoWait();
            fail();
        }
        catch (JMSException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("MQRC_HCONN_ERROR"));
        }
    }
}
