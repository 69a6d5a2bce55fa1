/*
 * Fluent entry point for building a QueueConfigurations. setDefaults and queue hand out child
 * builders that report back through the package-private add and setDefaults, and done returns the
 * accumulated result.
 */
package com.welnetia.jms.driver.mq;

import com.welnetia.jms.driver.mq.internal.QueueConfigurationImpl;
import com.welnetia.jms.driver.mq.internal.QueueConfigurationsImpl;

public final class QueueConfigurationsBuilder
{
    private QueueConfigurationsImpl    config;

    public  QueueConfigurationsBuilder()
    {
        config = new QueueConfigurationsImpl();
    }

    public QueueConfigurationBuilder setDefaults()
    {
        return new QueueConfigurationBuilder(null, this);
    }

    public QueueConfigurationBuilder queue(String queueName)
    {
        return new QueueConfigurationBuilder(queueName, this);
    }

    public QueueConfigurations done()
    {
        // Returns the live field, not a copy, so later calls on this builder still change what was
        // returned.
        return config;
    }

    void add(String key, final QueueConfigurationImpl child)
    {
        config.add(key, child);
    }

    void setDefaults(QueueConfigurationImpl defaults)
    {
        config.setDefaults(defaults);
    }
}
