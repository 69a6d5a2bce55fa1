/*
 * Reads one physical queue whose messages carry a routing property and splits it into sub-queues,
 * with one QueueSegmentConsumers group per routing value. Each message read passes through
 * dispatchMessage. It goes to the matching group, or, when no group exists, its id goes into a
 * RoutedMessageIdCache so that a later subscriber can fetch it by id. Subscribing creates the
 * group and moves that route's cached ids into it; closing the last consumer moves the group's
 * unacknowledged ids back. When the cache has marked a route unknown, browseMessages falls back to
 * a JMS selector. A refresh strategy, run after each read pass, may start a background thread that
 * rebuilds the cache and returns it through accept.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.MQQueue;
import com.welnetia.jms.driver.mq.QueueConfiguration;
import com.welnetia.jms.driver.mq.QueueConsumer;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueBrowser;
import javax.jms.Session;

/* CACHE MANAGEMENT

The cache state is managed by the reader worker loop.  A separate thread is used to browse
the physical queue and build a new cache of undelivered message ids; the new cache replaces
the current one when its response is accepted.

*/

final class SegmentedQueueReader extends AbstractQueueReader implements Consumer<CacheRefreshResponse>, CacheRefresher {

    private final String routingPropertyName;
    /**
     * A route has an entry from its first subscribe until its last consumer closes.
     */
    private final Map<String, QueueSegmentConsumers> consumersByRoute = new HashMap<>();
    /**
     * Not final because accept swaps in a rebuilt cache.
     */
    private RoutedMessageIdCache undeliveredMessageCache;
    private final MQQueueSupplier browseByMessageIdQueueSupplier;
    private final CacheRefreshStrategy cacheRefreshStrategy;
    /**
     * Set by load and cleared by accept, so processReaderClose only signals a refresh thread whose
     * response has not yet been taken.
     */
    private CacheRefreshThread cacheRefreshThread;

    public SegmentedQueueReader(
        MQQueueManagerSupplier qmSupplier,
        MQQueueManager receiveQueueManager,
        Session jmsBrowseSession,
        MQQueue ibmQueue,
        String routingPropertyName,
        Configuration configuration,
        Queue<WorkerRequest> workerRequests
    ) throws JMSException {
        super(qmSupplier, receiveQueueManager, jmsBrowseSession, ibmQueue, configuration, workerRequests);
        this.routingPropertyName = routingPropertyName;

        // Queue settings are looked up by base queue name; one size limit drives both the cache
        // and the refresh strategy.
        QueueConfiguration queueConfiguration = configuration.getDriverConfiguration().get(ibmQueue.getBaseQueueName());
        this.undeliveredMessageCache = new RoutedMessageIdCache(
            queueConfiguration.getRoutingCacheSizeLimit()
        );
        long cacheRefreshInterval = queueConfiguration.getRoutingCacheCheckIntervalMillis();
        // An interval of 0 or less disables refresh through the NOOP strategy.
        if (cacheRefreshInterval > 0) {
            // This reader serves both as the refresher whose load starts the thread and as the
            // consumer that accepts the rebuilt cache.
            this.cacheRefreshStrategy = new CacheRefreshStrategyImpl(
                this,
                this,
                queueConfiguration.getRoutingCacheSizeLimit(),
                queueConfiguration.getRoutingCacheCheckPercentage(),
                cacheRefreshInterval
            );
        }
        else {
            this.cacheRefreshStrategy = CacheRefreshStrategy.NOOP;
        }

        final String finalQueueName = getQueueName();
        // Each thread gets its own MQ queue handle, opened on first use.
        browseByMessageIdQueueSupplier = new ThreadLocalMQQueueSupplier() {
            @Override
            public com.ibm.mq.MQQueue initialValue(MQQueueManager queueManager) throws MQException {
                return createBrowseByMessageIdQueue(queueManager, finalQueueName);
            }
        };

        // With a limit of 0 every add marks its route unknown, so remove returns null and every
        // new group browses with a selector.
        if (undeliveredMessageCache.maximumSize() == 0) {
            LoggerUtil.getLogger().info(
                "Message selectors will be used for property-based routing for physical queue {} since routing.cache.size was configured as 0",
                finalQueueName
            );
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

    /**
     * For routing value ab'c and property P the selector is P='ab''c'; a null value becomes the
     * text null through String.valueOf.
     */
    void browseMessages(String routingPropertyValue, MessageDispatcher consumer) throws JMSException {
        if (LoggerUtil.getPerformanceLogger().isWarnEnabled()) {
            LoggerUtil.getPerformanceLogger().warn("Using message selector to get historical messages for queue {}", queueName);
        }
        // single quotes inside a selector string literal are escaped by doubling them
        QueueBrowser browser =
            jmsBrowseSession.createBrowser(
                jmsBrowseSession.createQueue(queueName),
                routingPropertyName + "='" + String.valueOf(routingPropertyValue).replace("'", "''") + "'"
            );
        // The browser is closed in finally even if a dispatch throws.
        Enumeration<Message> messages = browser.getEnumeration();
        try {
            while (messages.hasMoreElements()) {
                Message jmsMessage = messages.nextElement();
                MessageId messageId = new MessageId(QueueConsumerImpl.getMQMessageId(jmsMessage));
                consumer.dispatchMessage(jmsMessage, messageId);
            }
        }
        finally {
            browser.close();
        }
    }

    private static com.ibm.mq.MQQueue createBrowseByMessageIdQueue(MQQueueManager queueManager, String queueName) throws MQException {
        // browse + input shared
        return queueManager.accessQueue(queueName, 10);
    }

    @Override
    public void dispatchMessage(Message message, MessageId messageId) {
        // If reading the property fails, the message is logged and skipped, and the refresh
        // strategy is not told about it. A message with no routing value still reaches the
        // strategy with a null sub-queue.
        String subQueue = null;
        try {
            subQueue = message.getStringProperty(routingPropertyName);
        }
        catch (JMSException e) {
            LoggerUtil.getLogger().warn(String.format("Unable to dispatch message with id %s, getStringProperty(\"%s\") threw exception \"%s\"", messageId.toString(), routingPropertyName, e.toString()));
            if (LoggerUtil.getLogger().isDebugEnabled()) {
                LoggerUtil.getLogger().debug("Message details: " + message.toString());
            }
            return;
        }
        if (subQueue != null) {
            QueueSegmentConsumers consumers;
            if ((consumers = consumersByRoute.get(subQueue)) != null) {
                consumers.dispatchMessage(message, messageId);
            }
            else {
                undeliveredMessageCache.add(subQueue, messageId);
            }
        }
        // The strategy sees the cache size as it stands after this message.
        cacheRefreshStrategy.messageRead(undeliveredMessageCache.size(), subQueue, messageId, message);
    }

    final void enqueueGetHistoricalMessage(int order, MessageId messageId, QueueSegmentConsumer consumer) throws JMSException {
        enqueueWorkerRequest(new WorkerRequest.GetHistoricalMessageRequest(queueName, browseByMessageIdQueueSupplier, messageId, order, consumer, workerResponseConsumer));
        if (LoggerUtil.getLogger().isTraceEnabled()) {
            LoggerUtil.getLogger().trace("{} Enqueued get historical message request for message {}", this, messageId);
        }
    }

    MQQueueSupplier getBrowseByMessageIdQueueSupplier() {
        return browseByMessageIdQueueSupplier;
    }

    @Override
    int getExtraResponseQueueSlotsNeeded() {
        return getMaximumPendingAcknowledgements();
    }

    @Override
    int getMaximumMessagesToRead() {
        // No messages are read while no route has a subscriber; otherwise up to 100 are read per
        // pass.
        return consumersByRoute.isEmpty() ? 0 : 100;
    }

    @Override
    void processCompleted(long currentTimeMillis) {
        // Runs after each read pass so the strategy can decide whether a refresh is due.
        cacheRefreshStrategy.process(undeliveredMessageCache.size(), currentTimeMillis);
    }

    @Override
    void processConsumerClose(Command.CloseConsumerCommand closeRequest) throws MQException {
        QueueSegmentConsumer segmentConsumer = (QueueSegmentConsumer) closeRequest.consumer;
        String routingValue = segmentConsumer.getRoutingPropertyValue();
        // Expects the group to exist, since a closing consumer was subscribed through it.
        QueueSegmentConsumers consumers = consumersByRoute.get(routingValue);
        if (consumers.close(closeRequest) == 0) {
            // Returned ids are stored so that a new subscriber to the same route can fetch them
            // again.
            undeliveredMessageCache.put(routingValue, consumers.getUnacknowledgedMessageIds());
            consumersByRoute.remove(routingValue);
        }
    }

    @Override
    void processDispatchHistoricalMessage(Command.DispatchHistoricalMessageCommand dispatch) throws JMSException {
        dispatch.getConsumer().dispatchHistoricalMessage(dispatch.getOrder(), dispatch.getMessageId(), dispatch.getMessage());
    }

    @Override
    void processReaderClose(Command.CloseReaderCommand closeRequest) throws MQException {
        if (cacheRefreshThread != null) {
            cacheRefreshThread.requestClose();
        }
        super.processReaderClose(closeRequest);
    }

    @Override
    void processSetListener(Command.SetListenerCommand request) throws JMSException, MQException {
        // A null listener means unsubscribe, completed right away; a subscribe passes the
        // completion on to the consumer.
        if (request.listener == null) {
            processUnsubscribe((QueueSegmentConsumer)request.consumer);
            request.completed();
        }
        else {
            processSubscribe(request.listener, (QueueSegmentConsumer)request.consumer, request.completed);
        }
    }

    private QueueSegmentConsumers getOrCreateConsumers(String routingValue) {
        QueueSegmentConsumers consumers = consumersByRoute.get(routingValue);
        if (consumers == null) {
            // The cache's remove yields the route's id list, the empty list, or null for a route
            // marked unknown, and that choice later steers deliverHistoricalMessages.
            consumers = new QueueSegmentConsumers(queueConfiguration.getDistribution(), this, undeliveredMessageCache.remove(routingValue));
            consumersByRoute.put(routingValue, consumers);
        }
        return consumers;
    }

    private void processSubscribe(MessageListener listener, QueueSegmentConsumer consumer, QueueConsumer.Completed completed) throws JMSException {
        LoggerUtil.getLogger().debug("Setting message listener for sub-queue consumer {}", consumer);
        QueueSegmentConsumers consumers = getOrCreateConsumers(consumer.getRoutingPropertyValue());
        consumers.subscribe(consumer, listener, completed);
    }

    private void processUnsubscribe(QueueSegmentConsumer consumer) throws JMSException, MQException {
        LoggerUtil.getLogger().debug("Unsetting message listener for sub-queue consumer {}", consumer);
        // Expects a group for this route to exist.
        QueueSegmentConsumers consumers = consumersByRoute.get(consumer.getRoutingPropertyValue());
        consumers.unsubscribe(consumer);
    }

    @Override
    public void load(int targetSize, long limitTimestamp, Consumer<CacheRefreshResponse> responseConsumer) {
        // The reference is kept so that processReaderClose can ask the thread to stop.
        this.cacheRefreshThread = new CacheRefreshThread(queueName, qmSupplier, routingPropertyName, undeliveredMessageCache.maximumSize(), targetSize, limitTimestamp, responseConsumer);
        cacheRefreshThread.start();
    }

    @Override
    public void accept(CacheRefreshResponse response) {
        LoggerUtil.getLogger().debug("Processing {}", response);
        // The old cache is replaced whole, not merged with the new one.
        undeliveredMessageCache = response.newCache;
        cacheRefreshThread = null;
    }
}
