package com.welnetia.jms.driver.mq;

import java.nio.ByteBuffer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * Adds completion-callback forms of acknowledge, listener setup and close, so callers find out
 * when each operation has finished instead of assuming it took effect on return.
 */
public interface QueueConsumer extends MessageConsumer
{

    /**
     * Acknowledge a message, resulting in the message being removed from the queue.
     * <p>
     * message the message to acknowledge
     * <p>
     * completed the completion handler to invoke when acknowledgement is completed
     */
    void acknowledge(Message message, Completed completed) throws JMSException;

    /**
     * Acknowledge the message identified by the supplied buffer, resulting in the message being
     * removed from the queue.
     * <p>
     * buf the buffer identifying the message to acknowledge
     * <p>
     * completed the completion handler to invoke when acknowledgement is completed
     */
    void acknowledge(ByteBuffer buf, Completed completed) throws JMSException;

    /**
     * Set a message listener for asynchronous delivery
     * <p>
     * listener the listener to register
     * <p>
     * completed the completion handler to invoke when operation is completed
     */
    void setMessageListener(MessageListener listener, Completed completed) throws JMSException;

    /**
     * Close this instance.
     * <p>
     * completed the completion handler to invoke when operation is completed
     */
    void close(Completed completed);

    /**
     * Completion handler interface
     */
    @FunctionalInterface
    interface Completed
    {
        /**
         * Invoked when some operation has completed
         */
        void completed();
    }

}
