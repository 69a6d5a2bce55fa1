/*
 * Holds per-queue configurations keyed by queue name, falling back to one shared default
 * configuration. The default starts at 100 pending acknowledgements with distribution ONE.
 * setDefaults and the default setters change it in place, so queue configurations added through
 * add and callers holding getDefault's result share that one object.
 */
package com.welnetia.jms.driver.mq.internal;

import com.welnetia.jms.driver.mq.QueueConfiguration;
import com.welnetia.jms.driver.mq.QueueConfigurations;

import java.util.HashMap;
import java.util.Map;

public class QueueConfigurationsImpl
    implements QueueConfigurations
{
    private final Map<String, QueueConfiguration>  configurations;
    private final QueueConfigurationImpl           defaultConfiguration;

    public QueueConfigurationsImpl()
    {
        configurations       = new HashMap<String, QueueConfiguration>();
        defaultConfiguration = new QueueConfigurationImpl()
                                       .maximumPendingAcknowledgements(100)
                                       .distribution(QueueConfiguration.Distribution.ONE);
    }

    public QueueConfigurationsImpl add(String queueName, QueueConfigurationImpl configuration)
    {
        // Hands the shared default object to the queue configuration before storing it. Adding a
        // queue name again replaces the earlier entry.
        configuration.setDefaults(defaultConfiguration);
        configurations.put(queueName, configuration);
        return this;
    }

    public void setDefaults(QueueConfigurationImpl defaults)
    {
        // Copies each value into the existing default object rather than swapping it, because the
        // field is final and queue configurations added earlier hold that same object.
        defaultConfiguration.distribution(defaults.getDistribution());
        defaultConfiguration.maximumPendingAcknowledgements(defaults.getMaximumPendingAcknowledgements());
        defaultConfiguration.routingCacheSizeLimit(defaults.getRoutingCacheSizeLimit());
        defaultConfiguration.routingProperty(defaults.getRoutingPropertyName());
        defaultConfiguration.routingCacheCheckIntervalMillis(defaults.getRoutingCacheCheckIntervalMillis());
        defaultConfiguration.routingCacheCheckPercentage(defaults.getRoutingCacheCheckPercentage());
        defaultConfiguration.readIntervalMillis(defaults.getReadIntervalMillis());
    }

    public QueueConfigurationsImpl defaultMaximumPendingAcknowledgements(int maximumPendingAcknowledgements)
    {
        defaultConfiguration.maximumPendingAcknowledgements(maximumPendingAcknowledgements);
        return this;
    }

    public QueueConfigurationsImpl defaultDistribution(QueueConfiguration.Distribution distribution)
    {
        defaultConfiguration.distribution(distribution);
        return this;
    }

    public QueueConfiguration get(String queueName)
    {
        QueueConfiguration  configuration = configurations.get(queueName);
        // A name never added returns the shared default object itself, the same instance
        // getDefault returns.
        return configuration != null ? configuration : defaultConfiguration;
    }

    @Override
    public QueueConfiguration getDefault()
    {
        return defaultConfiguration;
    }

    @Override
    public void setDefaultMaximumPendingAcknowledgements(int maximumPendingAcknowledgements)
    {
        this.defaultMaximumPendingAcknowledgements(maximumPendingAcknowledgements);
    }

}
