/*
 * Runs worker requests against one MQ queue manager. process switches on the request type and does
 * an MQ get by message id on the queue the request resolves. It tolerates the reason codes that
 * mean there is nothing to get, then passes the request to its response consumer. The acknowledge
 * path reuses one MQMessage and both option objects on every call, so calls on one instance must
 * not overlap. Any other MQException propagates before the response consumer is called.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import org.agrona.concurrent.BackoffIdleStrategy;
import org.agrona.concurrent.IdleStrategy;

class WorkerRequestProcessorImpl implements WorkerRequestProcessor
{

    /**
     * Raw get-message option bitmasks, copied into the option objects in the constructor and
     * logged as-is.
     */
    private static final int ACK_BY_MSGID_OPTIONS = 68;

    private static final int BROWSE_BY_MSGID_OPTIONS = 134217748;

    private final MQGetMessageOptions ACK_BY_MSGID = new MQGetMessageOptions(true);
    private final MQGetMessageOptions BROWSE_BY_MSGID  = new MQGetMessageOptions(true);
    private final MQMessage ackNackMessage;
    private final MQQueueManager queueManager;

    private IdleStrategy responseQueueFullIdleStrategy = new BackoffIdleStrategy(
            0,
            1,
            TimeUnit.MILLISECONDS.toNanos(10),
            TimeUnit.MILLISECONDS.toNanos(200));

    /**
     * Sets both option objects to match on message id, so each get returns the message whose id
     * was placed in the MQMessage beforehand.
     */
    WorkerRequestProcessorImpl(
            MQQueueManager queueManager)
    {
        ACK_BY_MSGID.options = ACK_BY_MSGID_OPTIONS;
        ACK_BY_MSGID.matchOptions = MQConstants.MQMO_MATCH_MSG_ID;
        BROWSE_BY_MSGID.options = BROWSE_BY_MSGID_OPTIONS;
        BROWSE_BY_MSGID.matchOptions = MQConstants.MQMO_MATCH_MSG_ID;
        ackNackMessage = new MQMessage();
        this.queueManager = queueManager;

    }

    @Override
    public void process(
        WorkerRequest request) throws MQException, JMSException
    {
        switch (request.getType())
        {
        case ACKNOWLEDGE:
            processAcknowledge((WorkerRequest.AcknowledgeRequest) request);
            break;
        case GET_MESSAGE:
            processGetHistoricalMessage((WorkerRequest.GetHistoricalMessageRequest) request);
            break;
        }
    }

    private void processAcknowledge(
            WorkerRequest.AcknowledgeRequest acknowledge) throws MQException, JMSException
    {
        ackNackMessage.messageId = acknowledge.messageId;

        // dispose (acknowledge) by messageId
        if (LoggerUtil.getLogger().isTraceEnabled())
        {
            LoggerUtil.getLogger().trace("Acknowledging message {} using gmo.options {} gmo.matchOptions {}",
                    MessageId.wrap(acknowledge.messageId), ACK_BY_MSGID.options, ACK_BY_MSGID.matchOptions);
        }
        try
        {
            MQUtil.get("ack", acknowledge.queueName, acknowledge.queueSupplier.get(queueManager), ackNackMessage, ACK_BY_MSGID, 0);
        }
        catch (MQException e)
        {
            // No message available and an accepted truncated get both count as a finished
            // acknowledge, so the response is still sent. Any other reason code is rethrown and
            // the response consumer is skipped.
            switch (e.reasonCode)
            {
            case MQConstants.MQRC_NO_MSG_AVAILABLE:
            case MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED:
                break;
            default:
                throw e;
            }
        }
        acknowledge.responseConsumer.consume(acknowledge);
    }

    private void processGetHistoricalMessage(
            WorkerRequest.GetHistoricalMessageRequest getHistoricalMessage) throws MQException, JMSException
    {
        KMQMessage message = null;

        try
        {
            // Unlike the acknowledge path, each historical get reads into a new MQMessage.
            MQMessage rcvMessage = new MQMessage();
            rcvMessage.messageId = getHistoricalMessage.messageId.id;

            MQGetMessageOptions gmo = BROWSE_BY_MSGID;
            MQUtil.get("historical", getHistoricalMessage.queueName, getHistoricalMessage.queueSupplier.get(queueManager), rcvMessage, gmo);
            message  = KMQMessage.create(rcvMessage, getHistoricalMessage.queueName);
            if (LoggerUtil.getLogger().isTraceEnabled())
                LoggerUtil.getLogger().trace(String.format("Get historical message using GMO options 0x%x: got message %s",
                    gmo.options, getHistoricalMessage.messageId));
        }
        catch (MQException e)
        {
            // A missing message is not an error: message stays null, and setMessage(null) still
            // sends a response, so the requester gets null for an id that is no longer on the
            // queue.
            switch (e.reasonCode)
            {
            case MQConstants.MQRC_NO_MSG_AVAILABLE:
                break;
            default:
                throw e;
            }
        }

        getHistoricalMessage.setMessage(message);
        getHistoricalMessage.responseConsumer.consume(getHistoricalMessage);
    }

}
