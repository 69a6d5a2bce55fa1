/*
 * Runs on one reader thread that alternates between control work and reading. Each call to process
 * first drains worker responses and queued commands, then, unless the reader has closed, gets
 * messages from the receive queue without waiting, up to a subclass batch limit, and hands each
 * one to dispatchMessage. Other threads reach the reader only through bounded queues. Commands and
 * worker responses come in, and acknowledge requests go out to a shared worker request queue,
 * whose workers reply through workerResponseConsumer. Enqueueing backs off while a queue is full,
 * and the value returned by process is the wait before the next pass, or -1 once closed.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.jms.MQConnectionFactory;
import com.welnetia.jms.driver.mq.QueueConfiguration;
import com.welnetia.jms.driver.mq.QueueConsumer;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.agrona.concurrent.BackoffIdleStrategy;
import org.agrona.concurrent.IdleStrategy;
import org.agrona.concurrent.ManyToOneConcurrentArrayQueue;
import org.welnetia.gateway.util.Utils;

/**
 * This class runs in a JmsQueueReader's process thread to execute commands and read from the JMS queue and dispatch
 * messages to the appropriate Consumer.
 */
abstract class AbstractQueueReader implements QueueReader, MessageDispatcher {

    /**
     * Capacity of the command queue, read from a system property; the worker response queue gets
     * this plus any extra slots a subclass asks for.
     */
    private final int commandQueueSize;

    /**
     * Raw option words for the by-message-id gets; each is copied into its MQGetMessageOptions in
     * the constructor together with message-id matching.
     */
    private static final int ACK_BY_MSGID_OPTIONS = 68;

    private static final int BROWSE_BY_MSGID_OPTIONS = 134217748;

    private static final int NACK_BY_MSGID_OPTIONS = 66;

    /**
     * Protected so subclasses can see it; getReceiveNextOptions picks this word for the ALL
     * distribution and the ONE word otherwise.
     */
    protected static final int RECEIVE_DISTRIBUTE_ALL_OPTIONS = 152043536;

    private static final int RECEIVE_DISTRIBUTE_ONE_OPTIONS = 153092112;

    /**
     * Option objects built once per reader and reused; the constructor fills in their options and
     * match fields before any get uses them.
     */
    private final MQGetMessageOptions ACK_BY_MSGID = new MQGetMessageOptions(true);

    private final MQGetMessageOptions BROWSE_BY_MSGID = new MQGetMessageOptions(true);

    private final MQGetMessageOptions NACK_BY_MSGID = new MQGetMessageOptions(true);

    final QueueConfiguration queueConfiguration;

    final MQConnectionFactory ibmFactory;

    final Session jmsBrowseSession;

    /**
     * Base name of the configured queue, or the name reported by the opened receive queue when no
     * IBM queue was given.
     */
    final String queueName;

    /**
     * Both receive option objects are shared across calls; getReceiveGMO overwrites the wait
     * interval on each call.
     */
    final MQGetMessageOptions receiveNextGMO;

    final MQGetMessageOptions receiveNextNoWaitGMO;

    final MQQueue receiveQueue;

    /**
     * Supplies the queue used for acknowledgements: either the receive queue itself or a
     * separately opened queue, chosen in the constructor.
     */
    final MQQueueSupplier ackQueueSupplier;

    final MQQueueManagerSupplier qmSupplier;

    /**
     * Single message buffer reused by every nack get; only its messageId is set before each use.
     */
    private final MQMessage ackNackMessage = new MQMessage();

    /**
     * Set by processReaderClose; once true, process returns -1 right after draining commands.
     */
    private boolean closed;

    /**
     * Used to back off the calling thread while a target queue is full; the constructor points all
     * three at the same instance.
     */
    private IdleStrategy pendingCommandsFullIdleStrategy;
    private IdleStrategy workerRequestsFullIdleStrategy;

    private IdleStrategy workerResponsesFullIdleStrategy;

    /**
     * Commands from other threads, drained by processCommands at the start of each pass.
     */
    final Queue<Command> pendingCommands;

    private final Queue<WorkerRequest> workerRequests;

    /**
     * Responses from workers, drained before the first command and again after each one.
     */
    private final Queue<Command> workerResponses;

    /**
     * Decides from the configured read interval when the next read is due and how long to wait.
     */
    private final WaitTimeManager waitTimeManager;

    /**
     * Captured once at construction, so changing the performance logger level later has no effect
     * on this reader.
     */
    private final boolean performanceTrace;

    /**
     * Consecutive empty gets, counted only while performance tracing is on and reset once a
     * message arrives, then logged as iterations taken.
     */
    private int notFoundCount;

    /**
     * Handed to every acknowledge request so the worker can post its response onto workerResponses
     * for the reader thread.
     */
    final WorkerResponseConsumer workerResponseConsumer;

    AbstractQueueReader(MQQueueManagerSupplier qmSupplier, MQQueueManager receiveQueueManager,
                        Session jmsBrowseSession, com.ibm.mq.jms.MQQueue ibmQueue, Configuration configuration,
                        Queue<WorkerRequest> workerRequests)
            throws JMSException {

        commandQueueSize = InternalSystemProperty.COMMAND_QUEUE_SIZE.getIntProperty(System.getProperties());

        ACK_BY_MSGID.options = ACK_BY_MSGID_OPTIONS;
        ACK_BY_MSGID.matchOptions = MQConstants.MQMO_MATCH_MSG_ID;

        BROWSE_BY_MSGID.options = BROWSE_BY_MSGID_OPTIONS;
        BROWSE_BY_MSGID.matchOptions = MQConstants.MQMO_MATCH_MSG_ID;

        NACK_BY_MSGID.options = NACK_BY_MSGID_OPTIONS;
        NACK_BY_MSGID.matchOptions = MQConstants.MQMO_MATCH_MSG_ID;

        // No spins and one yield, then parks starting at 10 ms and growing to at most 100 ms while
        // a queue stays full.
        pendingCommandsFullIdleStrategy = new BackoffIdleStrategy(
                0, 1, TimeUnit.MILLISECONDS.toNanos(10), TimeUnit.MILLISECONDS.toNanos(100));
        workerRequestsFullIdleStrategy = pendingCommandsFullIdleStrategy;
        workerResponsesFullIdleStrategy = pendingCommandsFullIdleStrategy;

        pendingCommands = new ManyToOneConcurrentArrayQueue<>(commandQueueSize);

        performanceTrace = LoggerUtil.getPerformanceLogger().isTraceEnabled();

        workerResponseConsumer = (response) -> enqueueWorkerResponse(response);

        this.jmsBrowseSession = jmsBrowseSession;

        String queueName = null;
        final QueueConfiguration queueConfiguration;

        // With no IBM queue the default driver configuration applies, and the name is resolved
        // later from the opened queue.
        if (ibmQueue != null) {
            queueName = ibmQueue.getBaseQueueName();
            queueConfiguration = configuration.getDriverConfiguration().get(queueName);
        } else {
            queueConfiguration = configuration.getDriverConfiguration().getDefault();
        }
        this.queueConfiguration = queueConfiguration;
        waitTimeManager = new WaitTimeManager(queueConfiguration.getReadIntervalMillis());
        ibmFactory = configuration.getIbmFactory();
        this.qmSupplier = qmSupplier;

        int receiveNextOptions = getReceiveNextOptions(queueConfiguration);
        receiveNextGMO = new MQGetMessageOptions();
        // receive(timeout) waits up to its timeout for a message
        receiveNextGMO.options = receiveNextOptions | MQConstants.MQGMO_WAIT;
        receiveNextNoWaitGMO = new MQGetMessageOptions();
        // MQGMO_NO_WAIT has the value 0, so the receive options are used unchanged
        receiveNextNoWaitGMO.options = receiveNextOptions;

        // Opened before the ack supplier is chosen because the nameless case needs this queue's
        // name and reuses the queue for acknowledgements.
        receiveQueue = createReceiveQueue(receiveQueueManager, queueConfiguration, queueName);

        try {
            // Without a configured name, acknowledgements go through the receive queue itself, and
            // closing the supplier closes that same queue.
            if (queueName == null) {
                queueName = receiveQueue.getName();
                ackQueueSupplier = new MQQueueSupplier() {
                    @Override
                    public MQQueue get(MQQueueManager queueManager) throws MQException {
                        return receiveQueue;
                    }

                    @Override
                    public void close() throws MQException {
                        receiveQueue.close();
                    }
                };
            } else {
                // Copied into an effectively final local so the anonymous class can capture it;
                // its initialValue opens a separate shared-input queue by that name.
                String finalQueueName = queueName;
                ackQueueSupplier = new ThreadLocalMQQueueSupplier() {

                    @Override
                    public MQQueue initialValue(MQQueueManager queueManager) throws MQException {
                        return createAckQueue(queueManager, finalQueueName);
                    }
                };
            }
        } catch (MQException e) {
            throw new KMQJMSException(e);
        }
        this.queueName = queueName;
        this.workerRequests = workerRequests;
        // Extra slots come from subclasses; a subclass returning 16 with a command queue size of
        // 1024 asks for 1040 slots.
        workerResponses = new ManyToOneConcurrentArrayQueue<>(commandQueueSize + getExtraResponseQueueSlotsNeeded());
    }

    final void enqueueAcknowledge(Message message, QueueConsumer.Completed acknowledged,
                                  QueueConsumerInternal consumer) throws JMSException {
        enqueueAcknowledge(getMQMessageId(message), acknowledged, consumer);
    }

    /**
     * The request carries the ack supplier and workerResponseConsumer so a worker can do the get
     * and reply; this blocks while the worker request queue is full.
     */
    final void enqueueAcknowledge(byte[] messageId, QueueConsumer.Completed acknowledged,
                                  QueueConsumerInternal consumer) {
        enqueueWorkerRequest(new WorkerRequest.AcknowledgeRequest(queueName, ackQueueSupplier, messageId, acknowledged,
                consumer, workerResponseConsumer));
        if (LoggerUtil.getLogger().isTraceEnabled()) {
            LoggerUtil.getLogger().trace("{} Enqueued acknowledge request for message {}", this, MessageId.wrap
                (messageId));
        }
    }

    final void enqueueCloseConsumerCommand(QueueConsumer.Completed completed, QueueConsumerInternal consumer) {
        enqueueCommand(new Command.CloseConsumerCommand(completed, consumer));
    }

    final void enqueueCloseReaderCommand(QueueConsumer.Completed closed) {
        enqueueCommand(new Command.CloseReaderCommand(closed));
        LoggerUtil.getLogger().trace("{} Enqueued close reader request", this);
    }

    final void enqueueSetListenerCommand(MessageListener listener, QueueConsumerInternal consumer,
                                         QueueConsumer.Completed completed) {
        enqueueCommand(new Command.SetListenerCommand(listener, consumer, completed));
        LoggerUtil.getLogger().trace("{} Enqueued set message listener request", this);
    }

    /**
     * The three blocking enqueue methods share enqueue and differ only in queue, log name and idle
     * strategy.
     */
    final void enqueueCommand(Command command) {
        enqueue(command, pendingCommands, "command queue", pendingCommandsFullIdleStrategy);
    }

    final void enqueueWorkerResponse(Command command) {
        enqueue(command, workerResponses, "worker responses queue", workerResponsesFullIdleStrategy);
    }

    protected final void enqueueWorkerRequest(WorkerRequest request) {
        enqueue(request, workerRequests, "worker requests queue", workerRequestsFullIdleStrategy);
    }

    /**
     * Non-blocking variant: returns false instead of waiting when the worker request queue is
     * full.
     */
    final boolean offerWorkerRequest(WorkerRequest request) {
        return workerRequests.offer(request);
    }

    /**
     * Retries offer until it succeeds. Each failed attempt idles with a work count of 0 so the
     * backoff grows, and the final idle(1) resets the strategy so the next full queue starts again
     * from the shortest wait.
     */
    final <T> void enqueue(T entry, Queue<T> queue, String name, IdleStrategy idleStrategy) {
        int tries = 0;
        while (!queue.offer(entry)) {
            tries++;
            // Logs on every 100th failure starting at the 99th, such as tries 99, 199 and 299,
            // with an Exception attached only to record the blocked caller's stack.
            if (LoggerUtil.getLogger().isDebugEnabled() && (tries % 100) == 99) {

                LoggerUtil.getLogger().debug("{}: {} is full, size is {}, waiting for it to free up",
                        new Object[] { this, name, queue.size(), new Exception("Queue full")});
            }
            idleStrategy.idle(0);
        }
        idleStrategy.idle(1);
    }

    /**
     * Opened for shared input; serves both the named ack supplier and nackUnacknowledgedMessages.
     */
    MQQueue createAckQueue(MQQueueManager queueManager, String queueName) throws MQException {
        return queueManager.accessQueue(queueName, MQConstants.MQOO_INPUT_SHARED);
    }

    MQQueue createReceiveQueue(MQQueueManager queueManager, QueueConfiguration queueConfiguration, String queueName)
            throws JMSException {
        int openOptions = 10;

        // ONE opens the queue co-operatively and ALL with read ahead, on top of the base options 10.
        if (queueConfiguration.getDistribution() == QueueConfiguration.Distribution.ONE) {
            openOptions |= MQConstants.MQOO_CO_OP;
        } else {
            openOptions |= MQConstants.MQOO_READ_AHEAD;
        }

        try {
            return queueManager.accessQueue(queueName, openOptions);
        } catch (MQException e) {
            throw new KMQJMSException(e);
        }
    }

    @Override
    public final void requestClose() {
        // Enqueues the shared Command.CLOSE_READER instance rather than building one with a
        // caller-supplied completion.
        enqueueCommand(Command.CLOSE_READER);
    }

    final void closeQueues() throws MQException {
        receiveQueue.close();
        ackQueueSupplier.close();
    }

    @Override
    public abstract void dispatchMessage(Message message, MessageId messageId);

    abstract int getMaximumMessagesToRead();

    final MQGetMessageOptions getBrowseByMessageIdGMO() {
        return BROWSE_BY_MSGID;
    }

    Queue<Command> getCommandQueue() {
        return pendingCommands;
    }

    /**
     * Subclasses override this to enlarge the worker response queue beyond the command queue size.
     */
    int getExtraResponseQueueSlotsNeeded() {
        return 0;
    }

    int getMaximumPendingAcknowledgements() {
        return queueConfiguration.getMaximumPendingAcknowledgements();
    }

    /**
     * KMQMessage instances give their bytes directly. Any other message must carry an ID made of
     * "ID:" plus hex: for "ID:41ab" the text "41AB" goes to Utils.fromHex, and an ID without the
     * prefix raises JMSException.
     */
    static byte[] getMQMessageId(Message message) throws JMSException {
        if (message instanceof KMQMessage) {
            return ((KMQMessage) message).getJMSMessageIDAsBytes();
        }
        // Otherwise, convert the ID as a string to the original byte array used by MQ
        String messageId = message.getJMSMessageID();
        if (!messageId.startsWith("ID:")) {
            throw new JMSException(String.format("Unable to process JMSMessageID \"%s\", does not start with \"ID:\"",
                    messageId));
        }
        return Utils.fromHex(messageId.substring(3).toUpperCase());
    }

    String getQueueName() throws JMSException {
        try {
            return receiveQueue.getName();
        } catch (MQException e) {
            throw new KMQJMSException(e);
        }
    }

    /**
     * Writes the timeout into the shared receiveNextGMO and returns it, so the caller must use it
     * before the next call changes it; the long is narrowed by a plain int cast.
     */
    MQGetMessageOptions getReceiveGMO(long timeoutMillis) {
        receiveNextGMO.waitInterval = (int) timeoutMillis;
        return receiveNextGMO;
    }

    int getReceiveNextOptions(QueueConfiguration queueConfiguration) {
        return queueConfiguration.getDistribution() == QueueConfiguration.Distribution.ALL
                ? RECEIVE_DISTRIBUTE_ALL_OPTIONS : RECEIVE_DISTRIBUTE_ONE_OPTIONS;
    }

    MQGetMessageOptions getReceiveNoWaitGMO() {
        return receiveNextNoWaitGMO;
    }

    /**
     * No message available means the message is already gone, and a truncated message is accepted
     * because the buffer only needs the id; both count as done.
     */
    final void nackUnacknowledgedMessage(MessageId messageId, MQQueue ackQueue) throws MQException {
        ackNackMessage.messageId = messageId.id;
        LoggerUtil.getLogger().trace("Nacking message {}", messageId);
        try {
            ackQueue.get(ackNackMessage, NACK_BY_MSGID, 0);
        } catch (MQException e) {
            switch (e.reasonCode) {
                case MQConstants.MQRC_NO_MSG_AVAILABLE:
                case MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED:
                    break;
                default:
                    throw e;
            }
        }
    }

    final void nackUnacknowledgedMessages(Set<MessageId> unacknowledged) throws MQException {
        // Get each unacknowledged message under syncpoint on a separate ack queue, then back out the
        // queue manager so the messages become available again
        if (unacknowledged.isEmpty()) {
            return;
        }

        // Gets run on the queue manager from qmSupplier through a freshly opened ack queue, so the
        // backout below goes to the same queue manager the gets used.
        MQQueueManager queueManager = qmSupplier.get();
        MQQueue queue = createAckQueue(queueManager, queueName);
        try {
            for (MessageId messageId : unacknowledged) {
                nackUnacknowledgedMessage(messageId, queue);
            }
        } finally {
            // Runs even when a nack throws, so the set is emptied and the messages got so far are
            // backed out before the queue is closed.
            unacknowledged.clear();
            queueManager.backout();
            queue.close();
        }
    }

    /**
     * Commands run before the closed check, so a close queued before this pass takes effect at
     * once. While reading is not yet due, it returns the remaining wait without touching the
     * queue. The final wait is recalculated with a flag that is true only for a full batch: limit
     * 10 with 10 read gives true, 3 read and then an empty get gives false, and a limit of 0
     * always gives false.
     */
    @Override
    public final long process() throws MQException, JMSException {
        // Process pending commands and worker responses
        processCommands();

        if (closed) {
            if (LoggerUtil.getLogger().isDebugEnabled()) {
                LoggerUtil.getLogger().debug("AbstractQueueReader.process: closed, returning -1: reader  "+this);
            }
            return -1;
        }

        // Determine how long we should wait based on the current time
        long currentTimeMillis = System.currentTimeMillis();
        if (!waitTimeManager.isDueForReading(currentTimeMillis)) {
            return waitTimeManager.getPendingTimeMillis(currentTimeMillis);
        }

        // Read as many messages as specified by the configuration limit
        int limit = getMaximumMessagesToRead();
        MQMessage rcvMessage = null;
        int i;

        // The batch ends at the limit, when shouldDispatch returns false, or on the first empty
        // get; any other MQ error propagates.
        loop:
        for (i = 0; i < limit && shouldDispatch(); ++i) {
            try {
                // Each iteration gets its own MQMessage because each one becomes a dispatched
                // KMQMessage; the shared ackNackMessage is not used here.
                rcvMessage = new MQMessage();
                MQUtil.get("browse", queueName, receiveQueue, rcvMessage, getReceiveNoWaitGMO());
                if (performanceTrace && notFoundCount > 0) {
                    LoggerUtil.getPerformanceLogger().trace("{} queue {}: took {} iterations to get a message",
                            this, queueName, notFoundCount);
                }
                notFoundCount = 0;

                KMQMessage message = KMQMessage.create(rcvMessage, queueName);
                MessageId messageId = new MessageId(rcvMessage.messageId);
                dispatchMessage(message, messageId);
            } catch (MQException e) {
                switch (e.reasonCode) {
                case MQConstants.MQRC_NO_MSG_AVAILABLE:
                    if (performanceTrace) {
                        ++notFoundCount;
                    }
                    // An empty queue ends the batch and is not treated as an error.
                    break loop;
                default:
                    throw e;
                }
            }
        }

        // Log how many messages were read
        if (LoggerUtil.getLogger().isTraceEnabled() && i > 0) {
            LoggerUtil.getLogger().trace("Read {} messages", i);
        }

        // Let subclasses finish this processing pass
        processCompleted(currentTimeMillis);

        // Determine how long this reader should wait until the next read attempt
        return waitTimeManager.getUpdatedPendingTimeMillis(limit > 0 && i == limit);
    }

    /**
     * Hook run after each pass that reached the read loop, given that pass's start time; it does
     * nothing here.
     */
    @SuppressWarnings("unused")
    void processCompleted(long currentTimeMillis) {
    }

    abstract void processConsumerClose(Command.CloseConsumerCommand closeConsumerCommand) throws MQException;

    /**
     * Errors from closing the queues are only logged at debug. The finally block still marks the
     * reader closed and signals completion, so the next process call returns -1.
     */
    void processReaderClose(Command.CloseReaderCommand closeRequest) throws MQException {
        try {
            closeQueues();
        } catch (MQException e) {
            LoggerUtil.getLogger().debug("Unable to close queues during close", e);
        } finally {
            closed = true;
            closeRequest.completed();
        }
    }

    abstract void processSetListener(Command.SetListenerCommand listenerCommand) throws JMSException, MQException;

    /**
     * Subclasses override this to hold back dispatching; returning false ends the read loop early,
     * and the full-batch flag then becomes false.
     */
    @SuppressWarnings("WeakerAccess")
    boolean shouldDispatch() {
        return true;
    }

    /**
     * Responses that arrive while a command runs are handled before the next command is taken.
     */
    private void processCommands() throws MQException, JMSException {
        processWorkerResponses();
        Command command;
        while ((command = pendingCommands.poll()) != null) {
            processCommand(command);
            processWorkerResponses();
        }
    }

    private void processWorkerResponses() throws MQException, JMSException {
        Command response;
        while ((response = workerResponses.poll()) != null) {
            processCommand(response);
        }
    }

    /**
     * A command type with no case here does nothing.
     */
    private void processCommand(Command command) throws MQException, JMSException {
        switch (command.getCommandType()) {
            case CLOSE_COMSUMER:
                Command.CloseConsumerCommand closeConsumer = (Command.CloseConsumerCommand) command;
                processConsumerClose(closeConsumer);
                break;
            case CLOSE_READER:
                Command.CloseReaderCommand closeReader = (Command.CloseReaderCommand) command;
                processReaderClose(closeReader);
                break;
            case DISPATCH_HISTORICAL_MESSAGE:
                Command.DispatchHistoricalMessageCommand dispatch = (Command.DispatchHistoricalMessageCommand) command;
                processDispatchHistoricalMessage(dispatch);
                break;
            case PROCESS_ACKNOWLEDGED:
                Command.AcknowledgedCommand acknowledgeRequest = (Command.AcknowledgedCommand) command;
                processAcknowledged(acknowledgeRequest);
                break;
            case SET_LISTENER:
                Command.SetListenerCommand listenerRequest = (Command.SetListenerCommand) command;
                processSetListener(listenerRequest);
                break;
        }
    }

    /**
     * Signals the acknowledger's Completed before dropping the id from the consumer's pending
     * acknowledgements.
     */
    private void processAcknowledged(Command.AcknowledgedCommand acknowledged) throws MQException, JMSException {
        ackNackMessage.messageId = acknowledged.getMessageId();
        acknowledged.getCompleted().completed();
        LoggerUtil.getLogger().trace("{} Processing acknowledged response for message {}", this, MessageId.wrap
                (acknowledged.getMessageId()));
        acknowledged.getConsumer().removePendingAcknowledgment(acknowledged.getMessageId());
    }

    abstract void processDispatchHistoricalMessage(Command.DispatchHistoricalMessageCommand dispatchCommand) throws
            JMSException;
}
