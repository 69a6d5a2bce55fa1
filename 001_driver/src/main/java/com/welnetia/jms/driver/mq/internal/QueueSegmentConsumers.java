/*
 * Groups the consumers subscribed to one routing value of a segmented queue and hands each message
 * either to every consumer or to one consumer in turn, as the queue's distribution setting picks.
 * SegmentedQueueReader creates one group per routing value, seeding it with whatever ids its
 * undelivered cache held for that value. It then drives subscribe, dispatchMessage and close on
 * the group. The unacknowledged id list is shared state: dispatch appends to it, acknowledgement
 * removes from it, and when the last consumer closes, the reader puts the list back into its
 * cache.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.welnetia.jms.driver.mq.QueueConfiguration;
import com.welnetia.jms.driver.mq.QueueConsumer;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;

final class QueueSegmentConsumers {
    /**
     * List order sets the round-robin order used by ONE distribution.
     */
    private List<QueueSegmentConsumer> consumers = new ArrayList<>(5);
    private final QueueConfiguration.Distribution distribution;
    private final SegmentedQueueReader segmented;
    private List<MessageId> unacknowledgedMessageIds;
    /**
     * Index in consumers of the next recipient under ONE distribution.
     */
    private int nextDispatchIndex = 0;

    QueueSegmentConsumers(QueueConfiguration.Distribution distribution,
                          SegmentedQueueReader segmented,
                          List<MessageId> unacknowledgedMessageIds) {
        this.distribution = distribution;
        this.segmented = segmented;
        this.unacknowledgedMessageIds = unacknowledgedMessageIds;
    }

    void acknowledged(MessageId messageId) {
        unacknowledgedMessageIds.remove(messageId);
    }

    /**
     * Returns how many consumers remain; the reader treats 0 as the signal to move the
     * unacknowledged ids back into its cache and drop this group.
     */
    int close(Command.CloseConsumerCommand closeConsumer) throws MQException {
        QueueSegmentConsumer consumer = (QueueSegmentConsumer)closeConsumer.consumer;
        consumers.remove(consumer);
        // keep the round-robin index within the shrunken list
        if (nextDispatchIndex >= consumers.size()) {
            nextDispatchIndex = 0;
        }
        consumer.processConsumerClose(closeConsumer);
        return consumers.size();
    }

    void deliverHistoricalMessages(final QueueSegmentConsumer consumer) throws JMSException {
        final Logger performanceLogger = LoggerUtil.getPerformanceLogger();
        long start = 0;
        if (performanceLogger.isDebugEnabled()) {
            start = System.currentTimeMillis();
        }
        // Null means the cache gave up on this route, so history is found by a selector browse. An
        // empty list from the cache is the shared immutable empty list, so it is replaced with a
        // mutable one before anything is added. Otherwise the known ids are handed to the consumer
        // to fetch.
        if (unacknowledgedMessageIds == null) {
            final List<MessageId> unacknowledgedMessageIds = new ArrayList<>();
            segmented.browseMessages(consumer.getRoutingPropertyValue(), new MessageDispatcher() {
                @Override
                public void dispatchMessage(Message message, MessageId messageId) {
                    // Only a LIVE consumer receives the browsed message now, but every id is
                    // recorded so acknowledgement and the close hand-off still see it.
                    if (consumer.getDeliveryState() == QueueSegmentConsumer.DeliveryState.LIVE) {
                        if (LoggerUtil.getLogger().isTraceEnabled()) {
                            LoggerUtil.getLogger().trace("{} dispatching browsed message {}", this, messageId);
                        }
                        consumer.dispatchMessage(message, messageId);
                    }
                    unacknowledgedMessageIds.add(messageId);
                }
            });
            // The field stays null until the browse finishes, then takes the filled list.
            this.unacknowledgedMessageIds = unacknowledgedMessageIds;
            if (performanceLogger.isDebugEnabled()) {
                performanceLogger.debug("delivered {} historical messages for route {} using message selector in {} milliseconds",
                        unacknowledgedMessageIds.size(), consumer.getRoutingPropertyValue(), System.currentTimeMillis() - start);
            }
        }
        else if (unacknowledgedMessageIds.isEmpty()) {
            this.unacknowledgedMessageIds = new ArrayList<>();
        }
        else {
            consumer.getHistoricalMessages(unacknowledgedMessageIds);
        }
    }

    void dispatchMessage(Message message, MessageId messageId) {
        // The id is recorded before dispatch under either distribution.
        unacknowledgedMessageIds.add(messageId);
        switch (distribution) {
            case ALL:
                ((KMQMessage) message).disableClear();
                for (QueueSegmentConsumer consumer : consumers) {
                    consumer.dispatchMessage(message, messageId);
                }
                break;
            case ONE:
                // With three consumers the index goes 0, 1, 2 and then wraps back to 0.
                consumers.get(nextDispatchIndex++).dispatchMessage(message, messageId);
                if (nextDispatchIndex >= consumers.size()) {
                    nextDispatchIndex = 0;
                }
                break;
            default:
                break;
        }
    }

    List<MessageId> getUnacknowledgedMessageIds() {
        return unacknowledgedMessageIds;
    }

    void subscribe(QueueSegmentConsumer consumer, MessageListener listener, QueueConsumer.Completed completed) throws JMSException {
        consumer.setConsumers(this);
        consumers.add(consumer);
        consumer.setMessageListener0(listener, completed);
    }

    void unsubscribe(QueueSegmentConsumer consumer) throws JMSException, MQException {
        // Only the listener is cleared, with an empty completion callback; the consumer stays
        // listed until close removes it.
        consumer.setMessageListener0(null, () -> {});
    }
}
