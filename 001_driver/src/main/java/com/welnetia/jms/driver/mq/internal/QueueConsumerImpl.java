/*
 * Consumes an MQ queue either through receive calls on one fixed thread or through a listener fed
 * by the reader thread, and tracks the id of each delivered but unacknowledged message.
 * Acknowledgements are counted when enqueued and settled in removePendingAcknowledgment, which
 * also runs a deferred close once that count reaches zero. The pending count caps how many
 * messages the reader may fetch.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.MQQueue;
import com.welnetia.jms.driver.mq.QueueConsumer;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

class QueueConsumerImpl extends AbstractQueueReader implements QueueConsumerInternal {

    /**
     * volatile so that threads other than the one calling close or setMessageListener see the new
     * state.
     */
    protected volatile ConsumerState state = ConsumerState.INITIAL;
    protected volatile MessageListener listener;
    protected MessageListener dispatchListener;
    /**
     * Atomic, as it is changed from both the receive and reader paths and read to cap reads.
     */
    private final AtomicInteger pendingAcknowledgements = new AtomicInteger(0);
    /**
     * Ids delivered but not yet settled; a duplicate add is how dispatchMessage avoids giving the
     * listener the same message twice.
     */
    final Set<MessageId> unacknowledgedMessageIds;
    /**
     * Pinned to the first thread that calls receive or receiveNoWait.
     */
    private final AtomicReference<Thread> receiveThread = new AtomicReference<>();
    /**
     * Acknowledgements accepted but not yet settled; a reader close waits while this is above
     * zero.
     */
    AtomicInteger enqueuedAcknowledgements = new AtomicInteger(0);
    /**
     * Close command that processReaderClose defers until outstanding acknowledgements drain.
     */
    protected Command pendingCloseCommand;
    private final Thread readerThread;

    QueueConsumerImpl(MQQueueManagerSupplier qmSupplier, MQQueueManager receiveQueueManager, Session jmsBrowseSession, MQQueue ibmQueue, Configuration configuration, Queue<WorkerRequest> workerRequests, Thread readerThread)
            throws JMSException {
        super(qmSupplier, receiveQueueManager, jmsBrowseSession, ibmQueue, configuration, workerRequests);
        unacknowledgedMessageIds = ConcurrentHashMap.newKeySet(queueConfiguration.getMaximumPendingAcknowledgements());
        this.readerThread = readerThread;
    }

    @Override
    public final void acknowledge(Message message, Completed acknowledged) throws JMSException {
        state.assertValidStateForAcknowledge();
        // Counted before enqueueing, so a close processed on the reader thread meanwhile sees this
        // acknowledgement as outstanding.
        enqueuedAcknowledgements.incrementAndGet();
        enqueueAcknowledge(message, acknowledged, this);
    }

    @Override
    public final void acknowledge(ByteBuffer jmsMessageId, Completed acknowledged) throws JMSException {
        state.assertValidStateForAcknowledge();
        enqueuedAcknowledgements.incrementAndGet();
        enqueueAcknowledge(HexUtil.fromHexByteBuffer(jmsMessageId, 3), acknowledged, this);
    }

    public MessageListener getMessageListener() throws JMSException {
        return this.listener;
    }

    public void close() throws JMSException {
        throw new JMSException("close() not supported, use QueueConsumer.close(Completed) instead");
    }

    @Override
    public void close(Completed succeeded) {
        // The state changes first, so acknowledge and setMessageListener calls made after this
        // throw even before the reader thread processes the close.
        state = ConsumerState.CLOSE_REQUESTED;
        enqueueCloseReaderCommand(succeeded);
    }

    public String getMessageSelector() throws JMSException {
        return null;
    }

    public final Message receive(long timeoutMillis) throws JMSException {
        // Throws unless called on the pinned thread while no listener has been set and no close
        // has been requested.
        checkReceiveThread();
        MQMessage message = new MQMessage();
        try {
            receiveQueue.get(message, getReceiveGMO(timeoutMillis));
            // Tracked as pending just like a listener delivery, so it counts against the read cap
            // until acknowledged.
            unacknowledgedMessageIds.add(new MessageId(message.messageId));
            pendingAcknowledgements.incrementAndGet();
        }
        catch (MQException ex) {
            switch (ex.reasonCode) {
                // A timeout with no message returns null; any other MQ reason is rethrown wrapped
                // in KMQJMSException.
                case MQException.MQRC_NO_MSG_AVAILABLE:
                    return null;
                default:
                    throw new KMQJMSException(ex);
            }
        }
        return KMQMessage.create(message, receiveQueue.getResolvedQName().toString());
    }

    public final Message receive() throws JMSException {
        throw new UnsupportedOperationException("receive() not supported");
    }

    public final Message receiveNoWait() throws JMSException {
        checkReceiveThread();
        MQMessage message = new MQMessage();
        try {
            receiveQueue.get(message, receiveNextNoWaitGMO);
            unacknowledgedMessageIds.add(new MessageId(message.messageId));
            pendingAcknowledgements.incrementAndGet();
        }
        catch (MQException ex) {
            switch (ex.reasonCode) {
                case MQException.MQRC_NO_MSG_AVAILABLE:
                    return null;
                default:
                    throw new KMQJMSException(ex);
            }
        }
        return KMQMessage.create(message, receiveQueue.getResolvedQName().toString());
    }

    @Override
    public void removePendingAcknowledgment(byte[] messageId) throws MQException {
        unacknowledgedMessageIds.remove(MessageId.wrap(messageId));
        pendingAcknowledgements.decrementAndGet();
        int acksToAwait = enqueuedAcknowledgements.decrementAndGet();
        // When the last outstanding acknowledgement settles, the close that processReaderClose
        // deferred runs here.
        if (pendingCloseCommand != null && acksToAwait == 0) {
            switch (pendingCloseCommand.getCommandType()) {
                case CLOSE_COMSUMER:
                    processConsumerClose((Command.CloseConsumerCommand) pendingCloseCommand);
                    break;
                case CLOSE_READER:
                    processReaderClose((Command.CloseReaderCommand) pendingCloseCommand);
                    break;
            }
        }
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        setMessageListener(listener, () -> {
        });
    }

    @Override
    public void setMessageListener(MessageListener listener, Completed completed) throws JMSException {
        // Resetting is permitted, so only a closed consumer rejects the call. On the reader thread
        // the listener is applied at once; elsewhere it takes effect when the reader processes the
        // command.
        state = state.transition(listener, true);
        if (Thread.currentThread() == readerThread) {
            processSetListener(new Command.SetListenerCommand(listener, this, completed));
        }
        else {
            enqueueSetListenerCommand(listener, this, completed);
        }
    }

    @Override
    // runs on reader thread
    void processReaderClose(Command.CloseReaderCommand closeReader) throws MQException {
        // Example: with two acknowledgements still enqueued the close is deferred, and the second
        // removePendingAcknowledgment resumes it. With none outstanding, unacknowledged messages
        // are nacked and the base close runs even if nacking throws.
        if (enqueuedAcknowledgements.get() > 0) {
            pendingCloseCommand = closeReader;
        }
        else {
            try {
                nackUnacknowledgedMessages();
            } finally {
                super.processReaderClose(closeReader);
            }
        }
    }

    @Override
    public void dispatchMessage(Message message, MessageId messageId) {
        // called on the reader thread
        if (LoggerUtil.getLogger().isTraceEnabled()) {
            LoggerUtil.getLogger().trace("{} dispatching message {}", this, messageId);
        }
        // A false add means this id is already pending, so the message is skipped rather than
        // delivered again.
        if (unacknowledgedMessageIds.add(messageId)) {
            pendingAcknowledgements.incrementAndGet();
            try {
                dispatchListener.onMessage(message);
            }
            catch (Throwable t) {
                // Undoing the tracking leaves a failed message uncounted, so a later dispatch of
                // the same id is not skipped.
                pendingAcknowledgements.decrementAndGet();
                unacknowledgedMessageIds.remove(messageId);
                MQUtil.handleMessageListenerException(t, dispatchListener, message);
            }
        }
    }

    @Override
    int getMaximumMessagesToRead() {
        // Example: a limit of 10 with 7 pending lets the reader fetch 3 more.
        return getMaximumPendingAcknowledgements() - this.pendingAcknowledgements.get();
    }

    void nackUnacknowledgedMessages() throws MQException {
        nackUnacknowledgedMessages(unacknowledgedMessageIds);
    }

    @Override
    void processDispatchHistoricalMessage(Command.DispatchHistoricalMessageCommand dispatch) {
        // Historical dispatch and consumer close are unsupported by this class and always throw.
        throw new UnsupportedOperationException("processDispatchHistoricalMessage(dispatch)");
    }

    @Override
    void processSetListener(Command.SetListenerCommand request) throws JMSException {
        LoggerUtil.getLogger().trace("{} listener set to {}, distribution is {}", this, request.listener, queueConfiguration.getDistribution());
        this.listener = this.dispatchListener = request.listener;
        request.completed();
    }

    @Override
    final boolean shouldDispatch() {
        // Delivery stops as soon as a close is requested, even before the close command is
        // processed.
        return (this.dispatchListener != null) &&
                (this.state != ConsumerState.CLOSE_REQUESTED);
    }

    @Override
    // runs on reader thread
    void processConsumerClose(Command.CloseConsumerCommand closeConsumer) {
        throw new UnsupportedOperationException("processConsumerClose(closeRequest)");
    }

    private void checkReceiveThread() throws JMSException {
        Thread current = Thread.currentThread();
        // Only the first caller's thread is stored, so later calls from any other thread fail the
        // identity check.
        receiveThread.compareAndSet(null, current);
        if ((current != receiveThread.get()) || (this.state != ConsumerState.INITIAL)) {
            throw new JMSException("Illegal receive call");
        }
    }

}
