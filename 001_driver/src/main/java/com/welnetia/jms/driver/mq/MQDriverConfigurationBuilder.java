package com.welnetia.jms.driver.mq;

import com.welnetia.jms.driver.mq.internal.MQDriverConfigurationImpl;
import com.welnetia.jms.driver.mq.internal.QueueConfigurationImpl;

/*
 * Construct an MQDriverConfiguration using a fluid interface, for instance:
 *
 * new MQDriverConfigurationBuilder()
 *     .setDefaults()
 *     .maximumPendingAcknowledgements(2)
 *     .done()
 *     .done();
 */
public final class MQDriverConfigurationBuilder
{
    private MQDriverConfigurationImpl config = new MQDriverConfigurationImpl();

    /*
     * Configure default settings for queue configuration, which can be overridden by
     * queue-specific settings for specific queues (using queue(String queueName))
     */
    public QueueConfigurationBuilder setDefaults()
    {
        // A null queue name marks the builder as the one for the defaults;
        // QueueConfigurationBuilder.done() depends on this.
        return new QueueConfigurationBuilder(null, this);
    }

    /*
     * Configure settings for the specified queue
     */
    public QueueConfigurationBuilder queue(String queueName)
    {
        return new QueueConfigurationBuilder(queueName, this);
    }

    /*
     * Complete configuration construction and return constructed MQDriverConfiguration instance
     */
    public MQDriverConfiguration done()
    {
        return config;
    }

    public MQDriverConfigurationBuilder queueSessionWorkerCount(int count)
    {
        config.setQueueSessionWorkerThreads(count);
        return this;
    }

    /**
     * Registers the settings for one queue; whether a repeated name replaces the earlier entry is
     * up to the configuration implementation.
     */
    void add(String queueName, QueueConfigurationImpl child)
    {
        this.config.add(queueName, child);
    }

    void setDefaultQueueConfiguration(QueueConfigurationImpl defaults)
    {
        this.config.setDefaults(defaults);
    }
}
