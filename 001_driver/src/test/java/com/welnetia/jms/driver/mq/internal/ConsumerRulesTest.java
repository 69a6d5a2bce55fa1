/*
 * Checks internal consumer rules directly. These are the ConsumerState transitions that guard
 * listener setting and acknowledgement, and WaitTimeManager's backoff between reads. They also
 * cover the pending-acknowledgement limit and whether pending counts stay exact under heavy
 * receive and acknowledge. The remaining checks cover the narrow selector form the driver accepts,
 * how CompositeJMSException gathers failures, and hex parsing of message IDs.
 */
package com.welnetia.jms.driver.mq.internal;

import static com.welnetia.jms.driver.mq.StandIn.complete;
import static com.welnetia.jms.driver.mq.StandIn.put;
import static com.welnetia.jms.driver.mq.StandIn.text;
import static com.welnetia.jms.driver.mq.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnetia.jms.driver.common.CompositeJMSException;
import com.welnetia.jms.driver.common.MessageSelectorUtil;
import com.welnetia.jms.driver.mq.KMQConnectionFactory;
import com.welnetia.jms.driver.mq.MQDriverConfigurationBuilder;
import com.welnetia.jms.driver.mq.QueueConsumer;
import com.welnetia.jms.driver.mq.StandIn;
import com.welnetia.jms.driver.mq.internal.QueueConsumerInternal.ConsumerState;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.junit.Test;

public class ConsumerRulesTest
{
    /**
     * A listener that does nothing, used only as a non-null argument to transition.
     */
    private static final MessageListener LISTENER = message -> { };

    @Test
    public void consumerStateTransitions() throws JMSException
    {
        // A null listener leaves INITIAL unchanged, and any listener moves it to
        // SET_LISTENER_REQUESTED. From there, null keeps the state, and a second listener is
        // accepted only when resetAllowed is true.
        assertSame(ConsumerState.INITIAL, ConsumerState.INITIAL.transition(null, false));
        assertSame(ConsumerState.SET_LISTENER_REQUESTED, ConsumerState.INITIAL.transition(LISTENER, false));
        assertSame(ConsumerState.SET_LISTENER_REQUESTED, ConsumerState.SET_LISTENER_REQUESTED.transition(null, false));
        assertSame(ConsumerState.SET_LISTENER_REQUESTED, ConsumerState.SET_LISTENER_REQUESTED.transition(LISTENER, true));
        ConsumerState.SET_LISTENER_REQUESTED.assertValidStateForAcknowledge();
        // Setting a listener again without resetAllowed, and any transition out of
        // CLOSE_REQUESTED, throw JMSException. Acknowledgement is allowed while a listener is
        // requested but refused once close is requested.
        for (Runnable refused : new Runnable[] {
            () -> transition(ConsumerState.SET_LISTENER_REQUESTED, LISTENER, false),
            () -> transition(ConsumerState.CLOSE_REQUESTED, null, true)})
        {
            try
            {
                refused.run();
                fail();
            }
            catch (IllegalStateException expected)
            {
            }
        }
        try
        {
            ConsumerState.CLOSE_REQUESTED.assertValidStateForAcknowledge();
            fail();
        }
        catch (JMSException expected)
        {
        }
    }

    /**
     * Rewraps the checked JMSException as IllegalStateException so the call fits a Runnable.
     */
    private static void transition(ConsumerState state, MessageListener listener, boolean resetAllowed)
    {
        try
        {
            state.transition(listener, resetAllowed);
        }
        catch (JMSException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void readsBackOffDoublingToTheIntervalAndResetWhenMessagesRemain()
    {
        // A new manager is due for reading at once. Each empty read doubles the wait, capped at
        // the interval of 100: 10, 20, 40, 80, then 160 capped to 100, and 100 again.
        WaitTimeManager waitTime = new WaitTimeManager(100);
        assertTrue(waitTime.isDueForReading(System.currentTimeMillis()));
        long[] waits = new long[6];
        for (int i = 0; i < waits.length; i++)
        {
            waits[i] = waitTime.getUpdatedPendingTimeMillis(false);
        }
        assertArrayEquals(new long[] {10, 20, 40, 80, 100, 100}, waits);
        long now = System.currentTimeMillis();
        // After empty reads the next read lies in the future, so it is not yet due and some time
        // is still pending.
        assertFalse(waitTime.isDueForReading(now));
        assertTrue(waitTime.getPendingTimeMillis(now) > 0);
        // A read that left messages resets the wait to 0, and the next empty read starts again at
        // 10.
        assertEquals(0, waitTime.getUpdatedPendingTimeMillis(true));
        assertEquals(10, waitTime.getUpdatedPendingTimeMillis(false));
    }

    @Test
    public void theListenerWaitsWhileThePendingAcknowledgementLimitIsReached() throws Exception
    {
        String queueName = StandIn.newQueueName();
        put(queueName, text("1"), text("2"), text("3"));
        Connection connection = StandIn.connect(
            new MQDriverConfigurationBuilder().queue(queueName).maximumPendingAcknowledgements(2).done().done());
        try
        {
            Session session = connection.createSession(false, KMQConnectionFactory.CLIENT_INDIVIDUAL_ACKNOWLEDGE);
            QueueConsumer consumer = (QueueConsumer) session.createConsumer(session.createQueue(queueName));
            StandIn.Collector collector = new StandIn.Collector();
            consumer.setMessageListener(collector);
            waitFor(collector.messages, 2);
            // Waiting 300 ms with no third delivery shows the limit is holding, not that delivery
            // is slow.
            Thread.sleep(300);
            assertEquals(2, collector.messages.size());
            complete(completed -> consumer.acknowledge(collector.messages.get(0), completed));
            // One acknowledgement frees a slot under the limit, so the third message arrives.
            waitFor(collector.messages, 3);
        }
        finally
        {
            connection.close();
        }
    }

    @Test
    public void receivesAndAcknowledgementsOnTwoThreadsKeepThePendingCountExact() throws Exception
    {
        String queueName = StandIn.newQueueName();
        // 20000 messages with a 1 ms read interval make reads, receives and acknowledgement
        // completions interleave many times, so a lost update to the counts would show.
        int count = 20000;
        com.ibm.mq.MQMessage[] messages = new com.ibm.mq.MQMessage[count];
        for (int i = 0; i < count; i++)
        {
            messages[i] = text("m" + i);
        }
        put(queueName, messages);
        Connection connection = StandIn.connect(
            new MQDriverConfigurationBuilder().queue(queueName).readIntervalMillis(1).done().done());
        try
        {
            Session session = connection.createSession(false, KMQConnectionFactory.CLIENT_INDIVIDUAL_ACKNOWLEDGE);
            QueueConsumerImpl consumer = (QueueConsumerImpl) session.createConsumer(session.createQueue(queueName));
            CountDownLatch acknowledged = new CountDownLatch(count);
            Message message;
            while ((message = consumer.receiveNoWait()) != null)
            {
                consumer.acknowledge(message, acknowledged::countDown);
            }
            assertTrue(acknowledged.await(30, TimeUnit.SECONDS));
            // The pause lets outstanding callbacks settle. After it, no IDs remain unacknowledged
            // and the read allowance equals the pending limit again, so no acknowledgement was
            // counted twice or missed.
            Thread.sleep(200);
            assertTrue(consumer.unacknowledgedMessageIds.isEmpty());
            assertEquals(consumer.getMaximumPendingAcknowledgements(), consumer.getMaximumMessagesToRead());
        }
        finally
        {
            connection.close();
        }
    }

    @Test
    public void selectorsNameOnlyTheRoutingPropertyWithOneQuotedValue() throws InvalidSelectorException
    {
        // Only name = 'value' for the given property is accepted; spaces around = are allowed and
        // '' gives an empty value. A compound AND, another property, an unquoted value and a
        // doubled quote inside the value are all refused.
        assertEquals("x1", MessageSelectorUtil.assertAndGetSinglePropertyValue("id = 'x1'", "id"));
        assertEquals("", MessageSelectorUtil.assertAndGetSinglePropertyValue("id=''", "id"));
        for (String refused : new String[] {"id='a' AND b='c'", "other='x'", "id=x", "id='it''s'"})
        {
            try
            {
                MessageSelectorUtil.assertAndGetSinglePropertyValue(refused, "id");
                fail(refused);
            }
            catch (InvalidSelectorException expected)
            {
            }
        }
    }

    @Test
    public void aCompositeExceptionKeepsEveryFailureWithTheFirstAsCause()
    {
        JMSException first = new JMSException("first");
        JMSException second = new JMSException("second");
        // add with null creates a composite that has the first exception as its cause. Adding to
        // an existing composite returns the same instance with the exception appended as
        // suppressed, and the message names the operation and includes later messages.
        CompositeJMSException composite = CompositeJMSException.add(first, null, "close");
        assertSame(composite, CompositeJMSException.add(second, composite, "close"));
        assertSame(first, composite.getCause());
        assertArrayEquals(new Throwable[] {first, second}, composite.getSuppressed());
        assertTrue(composite.getMessage(), composite.getMessage().startsWith("One or more exceptions were caught during close: ["));
        assertTrue(composite.getMessage(), composite.getMessage().contains("second"));
    }

    @Test
    public void messageIdsAreReadAsHexAfterTheirPrefix()
    {
        // Parsing starts at position 2, after "xx", and skips the three characters "ID:". "0a" and
        // "1B" give 0x0a and 0x1b in either case, and the buffer's position is left at 2.
        ByteBuffer buffer = ByteBuffer.wrap("xxID:0a1B".getBytes(StandardCharsets.US_ASCII));
        buffer.position(2);
        assertArrayEquals(new byte[] {0x0a, 0x1b}, HexUtil.fromHexByteBuffer(buffer, 3));
        assertEquals(2, buffer.position());
    }
}
