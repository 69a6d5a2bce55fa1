/*
 * Releases messages fetched out of order in slot order. Each message is stored at its index, and
 * every contiguous run starting at slot 0 is handed to a MessageDispatcher.
 */
package com.welnetia.jms.driver.mq.internal;

import javax.jms.Message;

import org.slf4j.Logger;

class OrderingMessageDispatcher {

    private final Logger performanceLogger = LoggerUtil.getPerformanceLogger();

    private Entry[] messages;
    private final String routingPropertyValue;
    /**
     * Set only when performance debug logging is on at construction, and used only for the
     * completion log.
     */
    long startTime;

    private static class Entry {
        private MessageId messageId;
        private Message message;

        public Entry(MessageId messageId, Message message) {
            this.messageId = messageId;
            this.message = message;
        }
    }

    OrderingMessageDispatcher(int count, String routingPropertyValue) {
        messages = new Entry[count];
        this.routingPropertyValue = routingPropertyValue;
        if (LoggerUtil.getPerformanceLogger().isDebugEnabled()) {
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * order must lie between 0 and count minus 1, or the array store throws.
     */
    QueueSegmentConsumer.DeliveryState dispatch(int order, MessageId messageId, Message message, MessageDispatcher dispatcher) {
        messages[order] = new Entry(messageId, message);
        return dispatch(dispatcher);
    }

    /**
     * Example with count 3: storing slot 1 dispatches nothing because slot 0 is empty. Storing
     * slot 0 then dispatches 0 and 1. Storing slot 2 dispatches only 2, because earlier messages
     * were nulled, and with all 3 slots filled it returns SUSPENDED; otherwise it returns
     * HISTORICAL.
     */
    private QueueSegmentConsumer.DeliveryState dispatch(MessageDispatcher dispatcher) {
        QueueSegmentConsumer.DeliveryState state = QueueSegmentConsumer.DeliveryState.HISTORICAL;
        int processedMessages = 0;
        for (Entry entry : messages) {
            if (entry == null) {
                break;
            }
            processedMessages++;
            if (entry.message != null) {
                dispatcher.dispatchMessage(entry.message, entry.messageId);
                entry.message = null;
            }
        }
        if (processedMessages == messages.length) {
            state = QueueSegmentConsumer.DeliveryState.SUSPENDED;
            if (performanceLogger.isDebugEnabled()) {
                performanceLogger.debug("delivered {} historical messages for route \"{}\" using get by messageID in {} milliseconds",
                        processedMessages, routingPropertyValue, System.currentTimeMillis() - startTime);
            }
        }
        return state;
    }

}
