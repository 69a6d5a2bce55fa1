/*
 * Carries a cache reload result back to CacheRefreshStrategyImpl: the JMS timestamp it covers,
 * which the strategy may raise, and the rebuilt cache, possibly null.
 */
package com.welnetia.jms.driver.mq.internal;

public final class CacheRefreshResponse {
    long lastJMSTimestamp;

    final RoutedMessageIdCache newCache;

    CacheRefreshResponse(long lastJMSTimestamp, RoutedMessageIdCache newCache) {
        this.lastJMSTimestamp = lastJMSTimestamp;
        this.newCache = newCache;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " timestamp " + lastJMSTimestamp + " cache size " + newCache.size();
    }
}
