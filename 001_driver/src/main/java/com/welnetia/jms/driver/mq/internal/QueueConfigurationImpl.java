/*
 * Holds per-queue settings set through chained builder methods, and resolves each getter to the
 * explicit value or, when that is unset, to a fallback configuration. The fallback starts as a
 * static default and can be replaced with setDefaults. A queue's settings can therefore layer over
 * shared defaults that in turn fall back to the static ones.
 */
package com.welnetia.jms.driver.mq.internal;

import com.welnetia.jms.driver.mq.QueueConfiguration;

import java.util.concurrent.TimeUnit;

public class QueueConfigurationImpl implements QueueConfiguration {

    /**
     * Every setting that has a fallback is set here, so lookups end at this instance: 10 pending
     * acknowledgements, a 3600000 ms check interval, 80 percent, 1000000 entries, a 100 ms read
     * interval and distribution ONE.
     */
    private static final QueueConfiguration DEFAULT_QUEUE_CONFIGURATION =
            new QueueConfigurationImpl()
                    .distribution(Distribution.ONE)
                    .maximumPendingAcknowledgements(10)
                    .routingCacheCheckIntervalMillis(TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS))
                    .routingCacheCheckPercentage(80)
                    .routingCacheSizeLimit(1000000)
                    .readIntervalMillis(100)
                    ;

    /**
     * Boxed fields tell unset (null) apart from any explicit value, including zero.
     */
    private Integer maximumPendingAcknowledgements;

    private Distribution distribution;
    private Long routingCacheCheckIntervalMillis;
    private Integer routingCacheCheckPercentage;
    private Integer routingCacheSizeLimit;
    private String routingProperty;
    /**
     * Primitive, so 0 means unset: readIntervalMillis(0) yields the fallback, which is 100 ms with
     * the static defaults.
     */
    private long readIntervalMillis;

    private QueueConfiguration defaultQueueConfiguration = DEFAULT_QUEUE_CONFIGURATION;

    public QueueConfigurationImpl maximumPendingAcknowledgements(int maximumPendingAcknowledgements) {
        this.maximumPendingAcknowledgements = maximumPendingAcknowledgements;
        return this;
    }

    public QueueConfigurationImpl distribution(Distribution distribution) {
        this.distribution = distribution;
        return this;
    }

    public QueueConfigurationImpl routingCacheCheckIntervalMillis(long interval) {
        this.routingCacheCheckIntervalMillis = interval;
        return this;
    }

    public QueueConfigurationImpl routingCacheCheckPercentage(int percentage) {
        this.routingCacheCheckPercentage = percentage;
        return this;
    }

    public QueueConfigurationImpl routingCacheSizeLimit(int limit) {
        this.routingCacheSizeLimit = limit;
        return this;
    }

    public QueueConfigurationImpl routingProperty(String routingPropertyName) {
        this.routingProperty = routingPropertyName;
        return this;
    }

    public QueueConfigurationImpl readIntervalMillis(long interval) {
        this.readIntervalMillis = interval;
        return this;
    }

    @Override
    public int getMaximumPendingAcknowledgements() {
        // Example: if this is unset and the defaults set 20, the result is 20; if the defaults
        // also leave it unset, their own fallback gives 10.
        return (this.maximumPendingAcknowledgements != null) ?
                this.maximumPendingAcknowledgements :
                defaultQueueConfiguration.getMaximumPendingAcknowledgements();
    }

    @Override
    public Distribution getDistribution() {
        return (this.distribution != null) ?
                this.distribution :
                defaultQueueConfiguration.getDistribution();
    }

    /**
     * Unlike getDistribution, returns null when no distribution was set on this instance, so
     * callers can tell an explicit choice from the fallback.
     */
    public Distribution getExplicitDistribution() {
        return this.distribution;
    }

    @Override
    public long getRoutingCacheCheckIntervalMillis() {
        return (this.routingCacheCheckIntervalMillis != null) ?
                this.routingCacheCheckIntervalMillis :
                defaultQueueConfiguration.getRoutingCacheCheckIntervalMillis();
    }

    @Override
    public int getRoutingCacheCheckPercentage() {
        return (this.routingCacheCheckPercentage != null) ?
                this.routingCacheCheckPercentage :
                defaultQueueConfiguration.getRoutingCacheCheckPercentage();
    }

    @Override
    public int getRoutingCacheSizeLimit() {
        return (this.routingCacheSizeLimit != null) ?
                this.routingCacheSizeLimit :
                defaultQueueConfiguration.getRoutingCacheSizeLimit();
    }

    @Override
    public String getRoutingPropertyName() {
        // Has no fallback: returns null unless a routing property was set on this instance.
        return this.routingProperty;
    }

    @Override
    public long getReadIntervalMillis() {
        return (this.readIntervalMillis != 0) ? this.readIntervalMillis : this.defaultQueueConfiguration.getReadIntervalMillis();
    }

    /**
     * Replaces the fallback for every getter that has one; the passed instance resolves its own
     * unset values through its own fallback.
     */
    void setDefaults(QueueConfigurationImpl defaultQueueConfiguration) {
        this.defaultQueueConfiguration = defaultQueueConfiguration;
    }

}
