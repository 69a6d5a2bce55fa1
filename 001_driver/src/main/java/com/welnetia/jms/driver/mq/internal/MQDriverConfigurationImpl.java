package com.welnetia.jms.driver.mq.internal;

import com.welnetia.jms.driver.mq.MQDriverConfiguration;
import com.welnetia.jms.driver.mq.QueueConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-queue configurations keyed by queue name. Any queue not added gets the shared default
 * configuration.
 */
public class MQDriverConfigurationImpl implements MQDriverConfiguration {

    private final Map<String, QueueConfiguration> configurations = new HashMap<String, QueueConfiguration>();

    /**
     * Default QueueConfiguration for queues not otherwise configured.
     */
    private final QueueConfigurationImpl defaultConfiguration = new QueueConfigurationImpl()
            .maximumPendingAcknowledgements(100)
            .distribution(QueueConfiguration.Distribution.ONE)
            .readIntervalMillis(100);

    /**
     * Always at least 1, because setQueueSessionWorkerThreads rejects anything lower.
     */
    private int queueSessionWorkers = 1;

    /**
     * Add a queue configuration for the named queue.
     *
     * @param queueName     queue name
     * @param configuration configuration
     * @return the config being edited
     */
    public MQDriverConfigurationImpl add(final String queueName, final QueueConfigurationImpl configuration) {
        // The default configuration is passed to the queue's configuration before it is stored. A
        // second add for the same name replaces the first.
        configuration.setDefaults(defaultConfiguration);
        configurations.put(queueName, configuration);
        return this;
    }

    /**
     * Copy the given defaults into the default queue configuration.
     */
    public void setDefaults(final QueueConfigurationImpl defaults) {
        // Updates the existing default object in place, so get and getDefault keep returning the
        // same instance.
        defaultConfiguration.distribution(defaults.getDistribution());
        defaultConfiguration.maximumPendingAcknowledgements(defaults.getMaximumPendingAcknowledgements());
        defaultConfiguration.routingCacheCheckIntervalMillis(defaults.getRoutingCacheCheckIntervalMillis());
        defaultConfiguration.routingCacheCheckPercentage(defaults.getRoutingCacheCheckPercentage());
        defaultConfiguration.routingCacheSizeLimit(defaults.getRoutingCacheSizeLimit());
        defaultConfiguration.routingProperty(defaults.getRoutingPropertyName());
        defaultConfiguration.readIntervalMillis(defaults.getReadIntervalMillis());
    }

    /**
     * Set the maximum pending acknowledgements that will be accepted for a single queue
     * connection before blocking fetch of new messages.
     *
     * @param maximumPendingAcknowledgements maximum pending acknowledgements
     * @return the MQDriverConfigurationImpl being configured
     */
    public MQDriverConfigurationImpl defaultMaximumPendingAcknowledgements(int maximumPendingAcknowledgements) {
        defaultConfiguration.maximumPendingAcknowledgements(maximumPendingAcknowledgements);
        return this;
    }

    /**
     * Set the distribution method to be used when multiple
     * consumers are connected to the same shared destination.
     *
     * @param distribution the distribution method
     * @return the MQDriverConfigurationImpl being configured
     */
    public MQDriverConfigurationImpl defaultDistribution(QueueConfiguration.Distribution distribution) {
        defaultConfiguration.distribution(distribution);
        return this;
    }

    /**
     * The amount of time to wait between polls to read from the queue
     *
     * @param interval the time to wait in milliseconds
     * @return the MQDriverConfigurationImpl being configured
     */
    public MQDriverConfigurationImpl defaultQueueReadIntervalMillis(long interval) {
        defaultConfiguration.readIntervalMillis(interval);
        return this;
    }

    @Override
    public QueueConfiguration get(final String queueName) {
        QueueConfiguration configuration = configurations.get(queueName);
        // Every unconfigured name returns the one shared default instance.
        return (configuration != null) ? configuration : defaultConfiguration;
    }

    @Override
    public QueueConfiguration getDefault() {
        return defaultConfiguration;
    }

    @Override
    public void setDefaultMaximumPendingAcknowledgements(int maximumPendingAcknowledgements) {
        defaultMaximumPendingAcknowledgements(maximumPendingAcknowledgements);
    }

    @Override
    public void setDefaultQueueReadIntervalMillis(final long interval) {
        defaultQueueReadIntervalMillis(interval);
    }

    @Override
    public void setQueueSessionWorkerThreads(int count) {
        // Zero and negative counts are rejected.
        if (count < 1) {
            throw new IllegalArgumentException("queue session worker count");
        }
        this.queueSessionWorkers = count;
    }

    @Override
    public int getQueueSessionWorkerCount() {
        return queueSessionWorkers;
    }

}
