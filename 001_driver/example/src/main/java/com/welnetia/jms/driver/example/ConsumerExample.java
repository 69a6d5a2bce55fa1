/*
 * Seeds queue ORDERS on queue manager QM1 with three text messages through the plain MQ classes,
 * then reads them back through the driver's JMS connection. The listener prints each body and
 * acknowledges it on its own. The first latch counts acknowledgement callbacks rather than
 * deliveries, so "All acknowledged" means every acknowledgement completed. Closing the consumer
 * also reports through a callback, so main waits on a second latch before it closes the
 * connection.
 */
package com.welnetia.jms.driver.example;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.welnetia.jms.driver.mq.KMQConnectionFactory;
import com.welnetia.jms.driver.mq.MQDriverConfigurationBuilder;
import com.welnetia.jms.driver.mq.QueueConsumer;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Puts three messages on a queue of the in-memory IBM MQ stand-in (stubs/), consumes them with a
 * listener on a CLIENT_INDIVIDUAL_ACKNOWLEDGE session, acknowledges each, prints what arrived and
 * closes.
 */
public class ConsumerExample
{
    public static void main(String[] args) throws Exception
    {
        MQQueueManager queueManager = new MQQueueManager("QM1", new Hashtable<>());
        // MQOO_OUTPUT opens the queue for put only, which is all the seeding step needs.
        MQQueue queue = queueManager.accessQueue("ORDERS", MQConstants.MQOO_OUTPUT);
        for (int i = 1; i <= 3; i++)
        {
            MQMessage message = new MQMessage();
            // The string format is what lets the listener cast to TextMessage; the driver tests
            // show a body put without this format arriving as a BytesMessage.
            message.format = MQConstants.MQFMT_STRING;
            message.writeString("order " + i);
            queue.put(message);
        }
        queue.close();
        queueManager.disconnect();

        KMQConnectionFactory factory = new KMQConnectionFactory("QM1", "DEV.APP.SVRCONN", "localhost", 1414, null, null,
            new MQDriverConfigurationBuilder().done());
        Connection connection = factory.createConnection();
        // The cast to QueueConsumer on the next line needs a non-transacted session in this mode,
        // because other acknowledge modes return the provider's own session.
        Session session = connection.createSession(false, KMQConnectionFactory.CLIENT_INDIVIDUAL_ACKNOWLEDGE);
        QueueConsumer consumer = (QueueConsumer) session.createConsumer(session.createQueue("ORDERS"));
        CountDownLatch acknowledged = new CountDownLatch(3);
        consumer.setMessageListener(message ->
        {
            try
            {
                System.out.println("Received: " + ((TextMessage) message).getText());
                // The latch is counted down in the completion callback, not after getText, so the
                // await below waits for each acknowledgement to finish.
                consumer.acknowledge(message, acknowledged::countDown);
            }
            catch (JMSException e)
            {
                e.printStackTrace();
            }
        });
        // await returns false if fewer than three callbacks ran within 10 seconds, and the example
        // closes either way.
        System.out.println(acknowledged.await(10, TimeUnit.SECONDS) ? "All acknowledged" : "Not all acknowledged");
        CountDownLatch closed = new CountDownLatch(1);
        // Close completes through a callback; waiting up to 10 seconds lets it finish before the
        // connection goes away.
        consumer.close(closed::countDown);
        closed.await(10, TimeUnit.SECONDS);
        connection.close();
    }
}
