/*
 * Consumer for a temporary queue that is created from the connection factory's model queue and
 * read by browsing. Browse-first options are used once after reopen and browse-next after that:
 * justReopened picks between them and is cleared by whichever getter reads it first. A message
 * whose id is still unacknowledged is marked redelivered before dispatch. Close clears the
 * listeners and waits for any queued acknowledgements before completing. deleteTemporaryQueue
 * closes the queue handles and wraps any MQException in a JMSException.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.welnetia.jms.driver.mq.QueueConfiguration;
import com.welnetia.jms.driver.mq.QueueConsumer;

import java.util.Queue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public class TempQueueConsumer extends QueueConsumerImpl {

    /**
     * Volatile because reopen and the getters that clear it may run on different threads.
     */
    private volatile boolean justReopened;
    private final MQGetMessageOptions receiveFirstGMO;
    private final MQGetMessageOptions receiveFirstNoWaitGMO;

    TempQueueConsumer(
        MQQueueManagerSupplier qmSupplier,
        MQQueueManager receiveQueueManager,
        Session jmsBrowseSession,
        Configuration configuration,
        Queue<WorkerRequest> workerRequests,
        Thread readerThread
    ) throws JMSException {
        super(qmSupplier, receiveQueueManager, jmsBrowseSession, null, configuration, workerRequests, readerThread);

        // The inherited next-message options are switched to browsing, so reads leave messages on
        // the queue.
        receiveNextGMO.options = MQConstants.MQGMO_BROWSE_NEXT | MQConstants.MQGMO_WAIT;
        receiveNextNoWaitGMO.options = MQConstants.MQGMO_BROWSE_NEXT;

        receiveFirstGMO = new MQGetMessageOptions();
        receiveFirstGMO.options = MQConstants.MQGMO_BROWSE_FIRST | MQConstants.MQGMO_WAIT;

        receiveFirstNoWaitGMO = new MQGetMessageOptions();
        receiveFirstNoWaitGMO.options = MQConstants.MQGMO_BROWSE_FIRST | MQConstants.MQGMO_NO_WAIT;
    }

    @Override
    public void close(QueueConsumer.Completed succeeded) {
        // The state is set before the command is queued; the real work happens in
        // processConsumerClose.
        state = QueueConsumerInternal.ConsumerState.CLOSE_REQUESTED;
        enqueueCloseConsumerCommand(succeeded, this);
    }

    @Override
    void processConsumerClose(Command.CloseConsumerCommand closeConsumer) {
        this.dispatchListener = null;
        this.listener = null;
        // While acknowledgements are still queued, completion is deferred by parking the command
        // in pendingCloseCommand.
        if (enqueuedAcknowledgements.get() > 0) {
            this.pendingCloseCommand = closeConsumer;
        }
        else {
            closeConsumer.completed();
        }
    }

    @Override
    MQQueue createReceiveQueue(MQQueueManager queueManager, QueueConfiguration queueConfiguration, String queueName) throws JMSException {
        int openOptions = 524298;
        String modelQueueName = ibmFactory.getTemporaryModel();
        String tempQueuePrefix = ibmFactory.getTempQPrefix();
        try {
            // Opening a model queue with a dynamic name prefix makes the queue manager create a
            // new queue whose name starts with that prefix.
            return queueManager.accessQueue(modelQueueName, openOptions, null, tempQueuePrefix, null);
        }
        catch (MQException e) {
            throw new KMQJMSException(e);
        }
    }

    void deleteTemporaryQueue() throws JMSException {
        try {
            closeQueues();
        }
        catch (MQException e) {
            throw new KMQJMSException(e);
        }
    }
    
    @Override
    public void dispatchMessage(Message message, MessageId messageId) {
        // Removing the id means a later dispatch of it is flagged only if it is recorded again.
        if (unacknowledgedMessageIds.remove(messageId)) {
            try {
                message.setJMSRedelivered(true);
            }
            catch (JMSException e) {
                LoggerUtil.getLogger().warn(String.format("Unable to set JMSRedelivered to true for message with id %s due to exception \"%s\"", messageId, e));
            }
        }
        super.dispatchMessage(message, messageId);
    }

    @Override
    MQGetMessageOptions getReceiveGMO(long timeoutMillis) {
        MQGetMessageOptions result;
        // Just after reopen the first call returns browse-first and clears the flag, and the next
        // call returns browse-next.
        if (justReopened) {
            justReopened = false;
            result = receiveFirstGMO;
        }
        else {
            result = receiveNextGMO;
        }
        // The shared options object has its wait interval overwritten on every call.
        result.waitInterval = (int)timeoutMillis;
        return result;
    }

    @Override
    int getReceiveNextOptions(QueueConfiguration queueConfiguration) {
        // Ignores the queue configuration and always uses the distribute-all options.
        return RECEIVE_DISTRIBUTE_ALL_OPTIONS;
    }

    @Override
    MQGetMessageOptions getReceiveNoWaitGMO() {
        if (justReopened) {
            justReopened = false;
            return receiveFirstNoWaitGMO;
        }
        return receiveNextNoWaitGMO;
    }

    @Override
    void nackUnacknowledgedMessages() throws MQException {
        // no-op
    }

    void reopen() {
        // Resets to INITIAL so the consumer can start again, and makes the next read browse from
        // the head of the queue.
        state = QueueConsumerInternal.ConsumerState.INITIAL;
        justReopened = true;
    }
}
