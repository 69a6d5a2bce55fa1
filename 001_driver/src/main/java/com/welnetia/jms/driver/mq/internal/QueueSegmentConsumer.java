/*
 * Delivers the messages of one routing value from a shared SegmentedQueueReader to a
 * MessageListener; receive is not supported. Public acknowledge, close and setMessageListener
 * calls queue commands on the segmented reader, passing this consumer. The package-level methods
 * apply listener changes, closes, acknowledgements and dispatches, and keep a delivery state. That
 * state is LIVE while dispatching, SUSPENDED at the pending-acknowledgement cap, on close or with
 * no listener, and HISTORICAL while unacknowledged ids are replayed in order through an
 * OrderingMessageDispatcher.
 */
package com.welnetia.jms.driver.mq.internal;

import com.welnetia.jms.driver.mq.QueueConfiguration;
import com.welnetia.jms.driver.mq.QueueConsumer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

public class QueueSegmentConsumer implements QueueConsumerInternal
{
    private final SegmentedQueueReader segmented;
    private final String routingPropertyValue;
    /**
     * Cap on unacknowledged dispatches, copied once from the segmented reader.
     */
    private final int maximumPendingAcknowledgments;
    /**
     * Plain int counting dispatched but unacknowledged messages: raised per dispatch, lowered when
     * the listener throws or an acknowledgement is removed, and reset to 0 on close.
     */
    private int pendingAcknowledgements;
    private volatile MessageListener listener;
    private QueueSegmentConsumers consumers;
    /**
     * Atomic because acknowledge callers raise it while removePendingAcknowledgment lowers it; a
     * pending close waits for zero.
     */
    private AtomicInteger enqueuedAcknowledgements = new AtomicInteger(0);
    private volatile ConsumerState state = ConsumerState.INITIAL;
    /**
     * Set when a close arrives while acknowledgements are still queued; while non-null it also
     * keeps delivery from resuming.
     */
    private Command.CloseConsumerCommand pendingCloseCommand;

    @Override
    public void acknowledge(Message message, QueueConsumer.Completed acknowledged) throws JMSException
    {
        // The current consumer state decides whether acknowledging is allowed before anything is
        // counted or queued.
        state.assertValidStateForAcknowledge();
        // Counts acknowledgements handed to the reader but not yet confirmed through
        // removePendingAcknowledgment, before the acknowledge is queued, so the reader never
        // counts it down first. A pending close waits until this reaches zero.
        enqueuedAcknowledgements.incrementAndGet();
        segmented.enqueueAcknowledge(message, acknowledged, this);
    }

    @Override
    public void acknowledge(ByteBuffer jmsMessageId, QueueConsumer.Completed acknowledged) throws JMSException
    {
        state.assertValidStateForAcknowledge();
        enqueuedAcknowledgements.incrementAndGet();
        // The id buffer is converted through HexUtil before queueing; the counting is the same as
        // in the Message overload.
        segmented.enqueueAcknowledge(HexUtil.fromHexByteBuffer(jmsMessageId, 3), acknowledged, this);
    }

    @Override
    public void close() throws JMSException
    {
        throw new JMSException("close() not supported, use QueueConsumer.close(Completed) instead");
    }

    @Override
    public void close(QueueConsumer.Completed succeeded)
    {
        // Set before the command is queued, so acknowledge calls made afterwards see the close
        // request.
        state = ConsumerState.CLOSE_REQUESTED;
        segmented.enqueueCloseConsumerCommand(succeeded, this);
    }

    @Override
    public String getMessageSelector() throws JMSException
    {
        return null;
    }

    @Override
    public MessageListener getMessageListener() throws JMSException
    {
        return listener;
    }


    @Override
    public void setMessageListener(MessageListener listener) throws JMSException
    {
        this.setMessageListener(listener, () -> {});
    }

    @Override
    public void setMessageListener(MessageListener listener, QueueConsumer.Completed completed) throws JMSException
    {
        // The new state is computed from the current one before the listener command is queued.
        state = state.transition(listener, false);
        segmented.enqueueSetListenerCommand(listener, this, completed);
    }

    @Override
    public Message receive() throws JMSException
    {
        throw new UnsupportedOperationException("receive not supported for content routing consumer");
    }

    @Override
    public Message receive(long timeout) throws JMSException
    {
        throw new UnsupportedOperationException("receive not supported for content routing consumer");
    }

    @Override
    public Message receiveNoWait() throws JMSException
    {
        throw new UnsupportedOperationException("receive(NoWait) not supported for content routing consumer");
    }

    @Override
    public void removePendingAcknowledgment(byte[] messageId) throws JMSException
    {
        // For example, with a cap of 2, two dispatches make pending 2 and suspend delivery; the
        // first acknowledgement leaves 1, and the second brings 0, which sets LIVE and asks for
        // historical delivery.
        MessageId id = MessageId.wrap(messageId);
        this.consumers.acknowledged(id);
        this.pendingAcknowledgements--;

        if (deliveryState == DeliveryState.SUSPENDED && pendingAcknowledgements < 1 && pendingCloseCommand == null)
        {
            deliveryState = DeliveryState.LIVE;
            this.consumers.deliverHistoricalMessages(this);
        }

        int acksToAwait = enqueuedAcknowledgements.decrementAndGet();
        if (this.pendingCloseCommand != null && acksToAwait == 0)
        {
            // Runs the close again; the enqueued count is now zero, so it completes at once.
            processConsumerClose(pendingCloseCommand);
        }
    }

    enum DeliveryState
    {
        LIVE,
        SUSPENDED,
        HISTORICAL
    }

    DeliveryState deliveryState = DeliveryState.LIVE;
    private OrderingMessageDispatcher historicalDispatcher;

    /** Dispatches regardless of delivery state; passed to the historical dispatcher. */
    private final MessageDispatcher unconditionalDispatcher = new MessageDispatcher()
    {
        @Override
        public void dispatchMessage(Message message, MessageId messageId)
        {
            doDispatchMessage(message, messageId);
        }
    };


    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode()) + " route " + routingPropertyValue;
    }

    QueueSegmentConsumer(SegmentedQueueReader segmented, String routingPropertyValue, QueueConfiguration.Distribution distribution) throws JMSException
    {
        // Values containing a single quote are rejected outright.
        if (routingPropertyValue.contains("'"/*avoid injections*/))
        {
            throw new JMSException("Illegal routing property value " + routingPropertyValue);
        }
        if (distribution == QueueConfiguration.Distribution.ONE)
        {
            throw new JMSException("Distribution.ONE is not supported for use with property-based routing");
        }

        this.segmented = segmented;
        this.routingPropertyValue = routingPropertyValue;
        this.maximumPendingAcknowledgments = segmented.getMaximumPendingAcknowledgements();
    }

    void processConsumerClose(Command.CloseConsumerCommand closeConsumer)
    {
        this.listener = null;
        // Close clears the listener, suspends delivery and treats every outstanding dispatch as
        // settled by zeroing the pending count.
        this.deliveryState = DeliveryState.SUSPENDED;
        // assume the close succeeded

        this.pendingAcknowledgements = 0;
        if (this.enqueuedAcknowledgements.get() > 0)
        {
            // acknowledges are being processed, pend processing close
            pendingCloseCommand = closeConsumer;
        }
        else
        {
            closeConsumer.completed();
        }
    }

    @Override
    public void dispatchMessage(Message message, MessageId messageId)
    {
        // Live messages are dropped here unless the state is LIVE; replayed messages go through
        // unconditionalDispatcher instead.
        if (deliveryState != DeliveryState.LIVE)
        {
            // messages are not dispatched while delivery is suspended or historical
            return;
        }

        doDispatchMessage(message, messageId);
    }

    private void doDispatchMessage(Message message, MessageId messageId)
    {
        LoggerUtil.getLogger().trace("{} dispatching message {}", this, messageId);
        // Counted before onMessage so an in-flight message counts as pending, and undone if the
        // listener throws.
        pendingAcknowledgements++;
        try
        {
            listener.onMessage(message);
        }
        catch (Throwable t)
        {
            pendingAcknowledgements--;
            MQUtil.handleMessageListenerException(t, listener, message);
        }

        // For example, with a cap of 3, the third unacknowledged dispatch makes the count 3 and
        // suspends delivery.
        if (pendingAcknowledgements >= maximumPendingAcknowledgments)
        {
            deliveryState = DeliveryState.SUSPENDED;
        }
    }

    public void dispatchHistoricalMessage(int order, MessageId messageId, KMQMessage message) throws JMSException
    {
        if (message == null)
        {
            // - mark as delivered, do not dispatch
            consumers.getUnacknowledgedMessageIds().remove(messageId);
            // - process remaining pending (order-wise) messages
        }
        // While suspended, replayed results are not dispatched.
        if (deliveryState == DeliveryState.SUSPENDED)
        {
            return;
        }

        // The ordering dispatcher returns the next state; if it suspends with nothing pending and
        // no close waiting, delivery goes LIVE and more historical delivery is requested.
        deliveryState = historicalDispatcher.dispatch(order, messageId, message, unconditionalDispatcher);
        if (deliveryState == DeliveryState.SUSPENDED && pendingAcknowledgements < 1 && pendingCloseCommand == null)
        {
            deliveryState = DeliveryState.LIVE;
            consumers.deliverHistoricalMessages(this);
        }
    }

    String getRoutingPropertyValue()
    {
        return routingPropertyValue;
    }

    public void getHistoricalMessages(List<MessageId> unacknowledgedMessageIds) throws JMSException
    {
        // An empty list leaves the delivery state and dispatcher unchanged.
        if (unacknowledgedMessageIds.isEmpty())
        {
            return;
        }

        // Requests at most the cap's worth of ids from the front of the list, numbered 0 upward;
        // for example, 5 ids and a cap of 3 queue orders 0, 1 and 2.
        int messagesToGet = Math.min(unacknowledgedMessageIds.size(), maximumPendingAcknowledgments);
        int order = 0;
        deliveryState = DeliveryState.HISTORICAL;
        for (int i=0; i < messagesToGet; i++)
        {
            MessageId messageId = unacknowledgedMessageIds.get(i);
            segmented.enqueueGetHistoricalMessage(order++, messageId, this);
        }
        this.historicalDispatcher = new OrderingMessageDispatcher(messagesToGet, routingPropertyValue);
    }

    DeliveryState getDeliveryState()
    {
        return deliveryState;
    }

    void setConsumers(QueueSegmentConsumers consumers) throws JMSException
    {
        this.consumers = consumers;
    }

    void setMessageListener0(MessageListener listener, QueueConsumer.Completed completed) throws JMSException
    {
        // The completion fires before delivery resumes. A null listener suspends delivery;
        // otherwise historical delivery is requested unless delivery is suspended.
        this.listener = listener;
        completed.completed();
        if (listener == null)
        {
            this.deliveryState  = DeliveryState.SUSPENDED;
        }
        else if (deliveryState != DeliveryState.SUSPENDED)
        {
            consumers.deliverHistoricalMessages(this);
        }
    }
}
