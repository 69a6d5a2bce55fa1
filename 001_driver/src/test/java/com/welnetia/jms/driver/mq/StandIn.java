/*
 * Test helper that talks to queue manager QM.TEST directly. put and depth each open their own
 * MQQueueManager, do one operation and disconnect, so tests can seed and inspect queues without
 * sharing handles with the driver. connect opens driver connections to the same queue manager.
 * complete and waitFor turn callback and listener results into blocking assertions with 5-second
 * limits, and Collector records each delivery.
 */
package com.welnetia.jms.driver.mq;

import static org.junit.Assert.assertTrue;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Puts input on the in-memory IBM MQ stand-in and waits for the driver's callbacks.
 */
public final class StandIn
{
    public static final String QM = "QM.TEST";
    /**
     * The counter is shared by every test in the JVM, and incrementAndGet keeps names unique
     * across threads: the first call gives "Q1", the next "Q2".
     */
    private static final AtomicInteger QUEUES = new AtomicInteger();

    private StandIn()
    {
    }

    public static String newQueueName()
    {
        return "Q" + QUEUES.incrementAndGet();
    }

    public static Connection connect(MQDriverConfiguration configuration) throws JMSException
    {
        // The driver connects to the same queue manager name, QM, that put and depth use, so both
        // sides see the same queues.
        return new KMQConnectionFactory(QM, null, "localhost", 1414, null, null, configuration).createConnection();
    }

    /**
     * A text message; properties are name, value pairs of String, Integer or Long values.
     */
    public static MQMessage text(String body, Object... properties) throws Exception
    {
        MQMessage message = new MQMessage();
        message.format = MQConstants.MQFMT_STRING;
        message.writeString(body);
        // Properties are read in pairs: text("x", "id", 7, "tag", "a") sets int id to 7 and string
        // tag to "a". An odd-length array throws at the last name, and a value that is not
        // Integer, Long or String throws ClassCastException.
        for (int i = 0; i < properties.length; i += 2)
        {
            String name = (String) properties[i];
            Object value = properties[i + 1];
            if (value instanceof Integer)
            {
                message.setIntProperty(name, (Integer) value);
            }
            else if (value instanceof Long)
            {
                message.setLongProperty(name, (Long) value);
            }
            else
            {
                message.setStringProperty(name, (String) value);
            }
        }
        return message;
    }

    public static void put(String queueName, MQMessage... messages) throws MQException
    {
        // Every message is put in order through one output-only handle, then the queue and the
        // connection are closed.
        MQQueueManager queueManager = new MQQueueManager(QM, new Hashtable<>());
        MQQueue queue = queueManager.accessQueue(queueName, MQConstants.MQOO_OUTPUT);
        for (MQMessage message : messages)
        {
            queue.put(message);
        }
        queue.close();
        queueManager.disconnect();
    }

    /**
     * Puts the messages from another thread after the delay.
     */
    public static void putAfter(long delayMillis, String queueName, MQMessage... messages)
    {
        // An exception on this thread is rethrown only on that thread, so the test sees a failure
        // here just as a missing message or a timeout.
        new Thread(() ->
        {
            try
            {
                Thread.sleep(delayMillis);
                put(queueName, messages);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    public static int depth(String queueName) throws MQException
    {
        MQQueueManager queueManager = new MQQueueManager(QM, new Hashtable<>());
        // MQOO_INQUIRE is enough to read the depth, which counts messages delivered but not yet
        // acknowledged.
        MQQueue queue = queueManager.accessQueue(queueName, MQConstants.MQOO_INQUIRE);
        int depth = queue.getCurrentDepth();
        queue.close();
        queueManager.disconnect();
        return depth;
    }

    /**
     * Runs an operation that takes a completion callback and waits for the callback.
     */
    public static void complete(CompletingOperation operation) throws Exception
    {
        CountDownLatch completed = new CountDownLatch(1);
        // The operation runs on the calling thread, while its callback may run on any thread; the
        // assertion fails if the callback has not run within 5 seconds.
        operation.run(completed::countDown);
        assertTrue("not completed", completed.await(5, TimeUnit.SECONDS));
    }

    public static void waitFor(List<?> received, int count) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 5 ms for up to 5 seconds and returns as soon as the count is reached. The
        // check uses >=, so extra messages pass here, and tests that need an exact count check the
        // size themselves.
        while (received.size() < count && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(5);
        }
        assertTrue("received " + received, received.size() >= count);
    }

    @FunctionalInterface
    public interface CompletingOperation
    {
        /**
         * The shape matches acknowledge(message, completed) and close(completed), so tests can
         * pass them as lambdas or method references.
         */
        void run(QueueConsumer.Completed completed) throws Exception;
    }

    /**
     * A listener that keeps every message it gets and the name of the thread it got it on.
     */
    public static final class Collector implements MessageListener
    {
        /**
         * Copy-on-write lists let the driver's thread append while the test thread reads sizes and
         * elements.
         */
        public final List<Message> messages = new CopyOnWriteArrayList<>();
        public final List<String> threads = new CopyOnWriteArrayList<>();

        @Override
        public void onMessage(Message message)
        {
            threads.add(Thread.currentThread().getName());
            messages.add(message);
        }
    }
}
