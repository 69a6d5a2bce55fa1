/*
 * Runs routed consumers against a live queue through KMQConnectionFactory sessions. Each consumer
 * subscribes with a selector of the form customer='value', and each message should reach only the
 * consumers of its value. The tests cover several consumers on one value, late subscribers fed
 * from the routing cache or, once it overflowed, from a selector browse, and a cache refresh after
 * another application removed messages. They also cover unsubscribing, closing and refused
 * selectors. Each test calls connect first, because close in @After uses the connection it sets.
 * Acknowledgements go through QueueConsumer.acknowledge, and the queue depth shows which messages
 * are left.
 */
package com.welnetia.jms.driver.mq.internal;

import static com.welnetia.jms.driver.mq.StandIn.complete;
import static com.welnetia.jms.driver.mq.StandIn.put;
import static com.welnetia.jms.driver.mq.StandIn.text;
import static com.welnetia.jms.driver.mq.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.welnetia.jms.driver.mq.KMQConnectionFactory;
import com.welnetia.jms.driver.mq.MQDriverConfigurationBuilder;
import com.welnetia.jms.driver.mq.QueueConfigurationBuilder;
import com.welnetia.jms.driver.mq.QueueConsumer;
import com.welnetia.jms.driver.mq.StandIn;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.jms.Connection;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Test;

public class RoutingConsumerTest
{
    /**
     * JUnit makes a new instance for each test, so each test gets its own queue name.
     */
    private final String queueName = StandIn.newQueueName();
    private Connection connection;
    private Session session;

    @After
    public void close() throws JMSException
    {
        connection.close();
    }

    /**
     * Routes on the customer property with a check percentage of 100; each test adds its own
     * limits on top.
     */
    private QueueConfigurationBuilder routed()
    {
        return new MQDriverConfigurationBuilder().queue(queueName).routingProperty("customer").routingCacheCheckPercentage(100);
    }

    private void connect(QueueConfigurationBuilder queue) throws JMSException
    {
        connection = StandIn.connect(queue.done().done());
        // The session is non-transacted with CLIENT_INDIVIDUAL_ACKNOWLEDGE, so each message is
        // acknowledged on its own through its consumer.
        session = connection.createSession(false, KMQConnectionFactory.CLIENT_INDIVIDUAL_ACKNOWLEDGE);
    }

    private QueueConsumer subscribe(String customer, StandIn.Collector collector) throws JMSException
    {
        // The selector is a single equality on the routing property, the shape the routed queue
        // accepts.
        QueueConsumer consumer = (QueueConsumer) session.createConsumer(session.createQueue(queueName), "customer='" + customer + "'");
        consumer.setMessageListener(collector);
        return consumer;
    }

    private static List<String> texts(List<Message> messages) throws JMSException
    {
        List<String> result = new ArrayList<>();
        for (Message message : messages)
        {
            result.add(((TextMessage) message).getText());
        }
        return result;
    }

    private static List<String> list(String... texts)
    {
        return java.util.Arrays.asList(texts);
    }

    /**
     * Both consumers of the shared value get every message of that value, the other value's
     * consumer gets only its own, and the message without the property reaches no one.
     */
    @Test
    public void messagesReachOnlyTheConsumersOfTheirValue() throws Exception
    {
        connect(routed());
        StandIn.Collector acme = new StandIn.Collector();
        StandIn.Collector acmeToo = new StandIn.Collector();
        StandIn.Collector globex = new StandIn.Collector();
        QueueConsumer acmeConsumer = subscribe("acme", acme);
        subscribe("acme", acmeToo);
        QueueConsumer globexConsumer = subscribe("globex", globex);

        put(queueName, text("a1", "customer", "acme"), text("g1", "customer", "globex"), text("none"),
            text("a2", "customer", "acme"));
        waitFor(acme.messages, 2);
        waitFor(acmeToo.messages, 2);
        waitFor(globex.messages, 1);
        // The pause lets any stray delivery arrive before the exact lists are compared.
        Thread.sleep(200);
        assertEquals(list("a1", "a2"), texts(acme.messages));
        assertEquals(list("a1", "a2"), texts(acmeToo.messages));
        assertEquals(list("g1"), texts(globex.messages));

        // Only the first consumer of the shared value and the other value's consumer acknowledge,
        // yet the depth ends at 1. One acknowledgement removes a message for both consumers of its
        // value, and the message without the property stays.
        for (Message message : acme.messages)
        {
            complete(completed -> acmeConsumer.acknowledge(message, completed));
        }
        complete(completed -> globexConsumer.acknowledge(globex.messages.get(0), completed));
        assertEquals(1, StandIn.depth(queueName));
    }

    /**
     * g1 and g2 are read while only the other value has a subscriber, so a later subscriber is
     * served from cached ids, one at a time under a pending limit of 1.
     */
    @Test
    public void aLateSubscriberGetsTheCachedMessagesFirstWithinThePendingLimit() throws Exception
    {
        connect(routed().maximumPendingAcknowledgements(1));
        StandIn.Collector acme = new StandIn.Collector();
        subscribe("acme", acme);
        put(queueName, text("g1", "customer", "globex"), text("g2", "customer", "globex"), text("a1", "customer", "acme"));
        // Waiting for a1 means the reader has already passed g1 and g2.
        waitFor(acme.messages, 1);

        StandIn.Collector globex = new StandIn.Collector();
        QueueConsumer globexConsumer = subscribe("globex", globex);
        waitFor(globex.messages, 1);
        // g3 arrives after the cached messages and must still come third.
        put(queueName, text("g3", "customer", "globex"));
        // Each pass checks that exactly delivered messages have arrived after 200 ms, since the
        // next one is held until the last is acknowledged. For delivered = 1 it acknowledges g1
        // and waits for 2; for delivered = 2 it acknowledges g2 and waits for 3.
        for (int delivered = 1; delivered < 3; delivered++)
        {
            Thread.sleep(200);
            assertEquals(delivered, globex.messages.size());
            Message last = globex.messages.get(delivered - 1);
            complete(completed -> globexConsumer.acknowledge(last, completed));
            waitFor(globex.messages, delivered + 1);
        }
        assertEquals(list("g1", "g2", "g3"), texts(globex.messages));
        // Deliveries from the cache arrive as KMQMessage.
        assertTrue(globex.messages.get(0) instanceof KMQMessage);
    }

    /**
     * With a cache limit of 2, three ids for one value overflow it, so the late subscriber's
     * messages come from a browse with its selector instead.
     */
    @Test
    public void aLateSubscriberBrowsesWithTheSelectorOnceTheCacheOverflowed() throws Exception
    {
        connect(routed().routingCacheSizeLimit(2));
        StandIn.Collector acme = new StandIn.Collector();
        subscribe("acme", acme);
        put(queueName, text("g1", "customer", "globex"), text("g2", "customer", "globex"), text("g3", "customer", "globex"),
            text("a1", "customer", "acme"));
        waitFor(acme.messages, 1);

        StandIn.Collector globex = new StandIn.Collector();
        QueueConsumer globexConsumer = subscribe("globex", globex);
        waitFor(globex.messages, 3);
        assertEquals(list("g1", "g2", "g3"), texts(globex.messages));
        // A browsed message is not a KMQMessage, unlike a cached one.
        assertFalse(globex.messages.get(0) instanceof KMQMessage);
        complete(completed -> globexConsumer.acknowledge(globex.messages.get(0), completed));
        // Four messages were put and one was acknowledged; a1 and the two other browsed messages
        // stay on the queue.
        assertEquals(3, StandIn.depth(queueName));
    }

    /**
     * The cache holds up to 3 ids and is checked every 500 ms.
     */
    @Test
    public void aCacheRefreshReplacesTheCacheFromTheQueue() throws Exception
    {
        connect(routed().routingCacheSizeLimit(3).routingCacheCheckIntervalMillis(500));
        put(queueName, text("i1", "customer", "initech"), text("i2", "customer", "initech"), text("a1", "customer", "acme"));
        StandIn.Collector acme = new StandIn.Collector();
        QueueConsumer acmeConsumer = subscribe("acme", acme);
        waitFor(acme.messages, 1);

        // another application takes the cached initech messages, then globex overflows the cache
        MQQueueManager queueManager = new MQQueueManager(StandIn.QM, new Hashtable<>());
        // MQOO_INPUT_SHARED lets this handle get messages alongside other shared openers of the
        // queue.
        MQQueue queue = queueManager.accessQueue(queueName, MQConstants.MQOO_INPUT_SHARED);
        queue.get(new MQMessage(), new MQGetMessageOptions());
        queue.get(new MQMessage(), new MQGetMessageOptions());
        queue.close();
        queueManager.disconnect();
        complete(completed -> acmeConsumer.acknowledge(acme.messages.get(0), completed));
        put(queueName, text("g1", "customer", "globex"), text("g2", "customer", "globex"));
        // The wait spans several 500 ms checks, so a refresh can rebuild the cache from what the
        // queue now holds.
        Thread.sleep(2500);

        StandIn.Collector globex = new StandIn.Collector();
        subscribe("globex", globex);
        waitFor(globex.messages, 2);
        assertEquals(list("g1", "g2"), texts(globex.messages));
        // KMQMessage shows both came from the refreshed cache rather than from a selector browse,
        // which an overflowed cache would have forced.
        assertTrue(globex.messages.get(0) instanceof KMQMessage);
    }

    /**
     * An unsubscribed consumer receives nothing more, and its close passes its messages to the
     * next subscriber of the same value.
     */
    @Test
    public void anUnsubscribedConsumerGetsNothingAndItsCloseHandsItsMessagesOn() throws Exception
    {
        connect(routed());
        StandIn.Collector first = new StandIn.Collector();
        QueueConsumer firstConsumer = subscribe("acme", first);
        put(queueName, text("a1", "customer", "acme"));
        waitFor(first.messages, 1);
        // Passing a null listener with a completion callback unsubscribes, so a2 is not delivered
        // within the 300 ms that follow.
        complete(completed -> firstConsumer.setMessageListener(null, completed));
        put(queueName, text("a2", "customer", "acme"));
        Thread.sleep(300);
        assertEquals(1, first.messages.size());
        // After close, the new subscriber gets the unacknowledged a1 and the undelivered a2, in
        // order.
        complete(firstConsumer::close);

        StandIn.Collector next = new StandIn.Collector();
        subscribe("acme", next);
        waitFor(next.messages, 2);
        assertEquals(list("a1", "a2"), texts(next.messages));
    }

    @Test
    public void selectorsAreRefusedWithoutARoutingPropertyOrInAnotherForm() throws Exception
    {
        connect(routed());
        // An OR, an escaped quote inside the value, and a property other than customer each give
        // an InvalidSelectorException.
        for (String selector : new String[] {"customer='a' OR customer='b'", "customer='it''s'", "region='eu'"})
        {
            try
            {
                session.createConsumer(session.createQueue(queueName), selector);
                fail(selector);
            }
            catch (InvalidSelectorException expected)
            {
            }
        }
        try
        {
            // UNROUTED gets no routing setup from routed(), so a selector on it fails with a plain
            // JMSException instead.
            session.createConsumer(session.createQueue("UNROUTED"), "customer='acme'");
            fail();
        }
        catch (JMSException expected)
        {
            assertFalse(expected instanceof InvalidSelectorException);
        }
    }
}
