/*
 * Consumer contract that also receives dispatched messages, with a three-state lifecycle that
 * guards acknowledge and setMessageListener calls.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.welnetia.jms.driver.mq.QueueConsumer;

import javax.jms.JMSException;
import javax.jms.MessageListener;

public interface QueueConsumerInternal extends QueueConsumer, MessageDispatcher {

    enum ConsumerState {
        INITIAL,
        SET_LISTENER_REQUESTED,
        CLOSE_REQUESTED;

        /**
         * Only CLOSE_REQUESTED rejects an acknowledge; INITIAL and SET_LISTENER_REQUESTED both
         * allow it.
         */
        void assertValidStateForAcknowledge() throws JMSException {
            switch (this) {
                case CLOSE_REQUESTED:
                    throw new JMSException("Illegal acknowledge call, consumer is closed");
            }
        }

        /**
         * INITIAL moves to SET_LISTENER_REQUESTED only for a non-null listener.
         * SET_LISTENER_REQUESTED stays put and throws only for a non-null listener when resetting
         * is not allowed. CLOSE_REQUESTED always throws, and no path returns to INITIAL.
         */
        ConsumerState transition(MessageListener listener, boolean resetListenerAllowed) throws JMSException {
            ConsumerState result = this;
            switch (this) {
                case CLOSE_REQUESTED:
                    throw new JMSException("Illegal setMessageListener call: consumer is closed");
                case INITIAL:
                    if (listener != null) {
                        result = SET_LISTENER_REQUESTED;
                    }
                    break;
                case SET_LISTENER_REQUESTED:
                    if (listener == null || resetListenerAllowed) {
                        // allow setting to null, or resetting when permitted
                    }
                    else {
                        throw new JMSException("Illegal setMessageListener call: listener was already set");
                    }
                    break;
            }
            return result;
        }
    }

    /**
     * Settles one acknowledgement for the given raw MQ message id.
     */
    void removePendingAcknowledgment(byte[] messageId) throws JMSException, MQException;

}
