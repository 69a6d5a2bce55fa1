/*
 * Collects the settings for one named queue, or for the defaults when the name is null, into a
 * fresh QueueConfigurationImpl, checking some values as they are set. done() then reconciles
 * distribution with property routing and hands the object to the parent
 * MQDriverConfigurationBuilder as a per-queue or default entry. It returns the parent so chaining
 * can continue.
 */
package com.welnetia.jms.driver.mq;

import com.welnetia.jms.driver.mq.QueueConfiguration.Distribution;
import com.welnetia.jms.driver.mq.internal.LoggerUtil;
import com.welnetia.jms.driver.mq.internal.QueueConfigurationImpl;

/*
 * Construct a queue configuration using a fluid interface, for instance:
 *
 * new MQDriverConfigurationBuilder()
 *     .queue("SCORES")
 *     .maximumPendingAcknowledgements(2)
 *     .distribution(Distribution.ALL)
 *     .routingCacheCheckIntervalMillis(2)
 *     .done()
 *     .done();
 */
public final class QueueConfigurationBuilder
{
    private final MQDriverConfigurationBuilder parent;
    private final QueueConfigurationImpl config;
    /**
     * Null makes done() register the settings as the default configuration rather than a per-queue
     * entry.
     */
    private final String queueName;

    public QueueConfigurationBuilder(String queueName, MQDriverConfigurationBuilder parent)
    {
        this.parent = parent;
        this.queueName = queueName;
        this.config = new QueueConfigurationImpl();
    }

    public MQDriverConfigurationBuilder done()
    {
        // The check runs in done(), so routingProperty and distribution can be called in any
        // order. Routing with an explicitly chosen ONE is rejected. Routing with a ONE that was
        // not set explicitly becomes ALL, so routingProperty("region") alone ends with
        // distribution ALL.
        if (config.getRoutingPropertyName() != null && config.getDistribution() == Distribution.ONE)
        {
            if (Distribution.ONE == config.getExplicitDistribution())
            {
                throw new IllegalArgumentException(
                    String.format("Invalid configuration for queue %s: distribution to ONE consumer " +
                                      "is not supported with property-based routing", queueName));
            }
            LoggerUtil.getLogger().debug("Distribution for queue {} will be to ALL consumers since property-based routing is enabled", queueName);
            config.distribution(Distribution.ALL);
        }
        // Registration happens on every done() call, so calling it twice hands the same object to
        // the parent twice.
        if (queueName == null)
        {
            parent.setDefaultQueueConfiguration(config);
        }
        else
        {
            parent.add(queueName, config);
        }
        return parent;
    }

    /**
     * Set the maximum pending acknowledgements per JMS session, i.e. the number of messages for which
     * an acknowledge completion callback has not been received
     */
    public QueueConfigurationBuilder maximumPendingAcknowledgements(int maximumPendingAcknowledgements)
    {
        config.maximumPendingAcknowledgements(maximumPendingAcknowledgements);
        return this;
    }

    public QueueConfigurationBuilder distribution(Distribution distribution)
    {
        config.distribution(distribution);
        return this;
    }

    public QueueConfigurationBuilder routingCacheCheckIntervalMillis(long intervalInMillis)
    {
        // Zero is accepted; only negative intervals are rejected.
        if (intervalInMillis < 0)
        {
            throw new IllegalArgumentException("intervalInMillis: " + intervalInMillis);
        }
        config.routingCacheCheckIntervalMillis(intervalInMillis);
        return this;
    }

    public QueueConfigurationBuilder routingCacheCheckPercentage(int percentage)
    {
        // Both ends are inclusive, so 0 and 100 pass while -1 and 101 throw.
        if (percentage < 0 || percentage > 100)
        {
            throw new IllegalArgumentException("routing cache check percentage: " + percentage);
        }
        config.routingCacheCheckPercentage(percentage);
        return this;
    }

    public QueueConfigurationBuilder routingCacheSizeLimit(int limit)
    {
        // The size limit, routing property name and read interval are stored as given, with no
        // range or null check in this class.
        config.routingCacheSizeLimit(limit);
        return this;
    }

    public QueueConfigurationBuilder routingProperty(String routingPropertyName)
    {
        config.routingProperty(routingPropertyName);
        return this;
    }

    /*
     * Set the number of milliseconds after an attempt to read a message times out
     */
    public QueueConfigurationBuilder readIntervalMillis(long readIntervalMillis)
    {
        config.readIntervalMillis(readIntervalMillis);
        return this;
    }
}
