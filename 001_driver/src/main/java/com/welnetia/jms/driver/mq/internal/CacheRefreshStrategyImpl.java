/*
 * Decides when to reload a routed message-id cache: when a read pushes the cache past a size
 * threshold, or when the check interval has passed. It then asks CacheRefresher to load a target
 * size from the last read JMS timestamp. The loader answers through accept, and the next process
 * call applies the answer, merges in messages read while the reload was pending, and passes it to
 * responseConsumer. The pending flag keeps at most one reload outstanding.
 */
package com.welnetia.jms.driver.mq.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.jms.JMSException;
import javax.jms.Message;

class CacheRefreshStrategyImpl implements CacheRefreshStrategy, Consumer<CacheRefreshResponse> {
    private static final int NO_THRESHOLD = Integer.MAX_VALUE;

    private final Consumer<CacheRefreshResponse> responseConsumer;

    private final CacheRefresher cacheLoader;

    private final int cacheCheckPercentage;

    private final long cacheCheckInterval;

    private final int cacheCheckThreshold;

    /**
     * Volatile so that a response written by accept is seen by process.
     */
    private volatile CacheRefreshResponse cacheRefreshResponse;

    private boolean cacheRefreshPending;

    private int threshold;

    private long nextCheckTime;

    private long lastReadJmsTimestamp;

    List<CacheEntry> temporaryMessageIdCache = new ArrayList<>();

    CacheRefreshStrategyImpl(Consumer<CacheRefreshResponse> responseConsumer,
                             CacheRefresher cacheReloader, int cacheSizeLimit, int cacheCheckPercentage,
                             long cacheCheckInterval) {
        this.responseConsumer = responseConsumer;
        this.cacheLoader = cacheReloader;
        this.cacheCheckInterval = cacheCheckInterval;
        this.cacheCheckPercentage = cacheCheckPercentage;
        // A limit of 1000 at 80 percent gives a threshold of 800; 100 percent or more disables
        // size-triggered reloads.
        this.cacheCheckThreshold = cacheCheckPercentage >= 100 ? NO_THRESHOLD : (cacheSizeLimit * cacheCheckPercentage) / 100;
        this.threshold = cacheCheckThreshold;
        if (cacheCheckInterval <= 0) {
            throw new IllegalArgumentException("cacheCheckInterval must be positive");
        }
        this.nextCheckTime = System.currentTimeMillis() + cacheCheckInterval;
    }

    @Override
    public void process(int cacheSize, long currentTimeMillis) {
        // A pending reload finishes only once a response has arrived; until then the pass returns
        // without doing anything.
        if (cacheRefreshPending) {
            if (cacheRefreshResponse != null) {
                cacheRefreshPending = false;
                if (cacheRefreshResponse.newCache == null) {
                    // if no new cache, then just disable the threshold so this doesn't repeat
                    threshold = NO_THRESHOLD;
                } else {
                    // if we read any new messages after dispatching the request, inject them into the new cache
                    if (lastReadJmsTimestamp > cacheRefreshResponse.lastJMSTimestamp) {
                        addTemporaryMessages(cacheRefreshResponse.newCache);
                        cacheRefreshResponse.lastJMSTimestamp = lastReadJmsTimestamp;
                    }

                    responseConsumer.accept(cacheRefreshResponse);
                    threshold = cacheCheckThreshold;
                }
                temporaryMessageIdCache.clear();
                cacheRefreshResponse = null;
                // The interval restarts when the response is applied, not when the reload was
                // requested.
                nextCheckTime = currentTimeMillis + cacheCheckInterval;
            }
            return;
        }

        // Interval-triggered reload, skipped for an empty cache; 500 entries at 80 percent give a
        // target of 400.
        if (currentTimeMillis > nextCheckTime && cacheSize > 0) {
            cacheRefreshPending = true;
            int target = cacheSize * cacheCheckPercentage / 100;
            temporaryMessageIdCache.clear();
            cacheLoader.load(target, lastReadJmsTimestamp, this);
        }
    }

    @SuppressWarnings("WeakerAccess")
    int getCacheCheckThreshold() {
        return cacheCheckThreshold;
    }

    @Override
    public void accept(CacheRefreshResponse response) {
        cacheRefreshResponse = response;
    }

    @Override
    public void messageRead(int cacheSize, String route, MessageId messageId, Message message) {
        try {
            lastReadJmsTimestamp = message.getJMSTimestamp();
        } catch(JMSException e) {
            LoggerUtil.getLogger().warn(String.format("Exception \"%s\" getting JMS timestamp for message %s", e,
                    message));
        }

        if (cacheRefreshPending) {
            // if a cache refresh is pending, then all we have to do is save this message ID
            temporaryMessageIdCache.add(new CacheEntry(route, messageId));
        } else if (cacheSize > threshold) {
            cacheRefreshPending = true;
            int target = cacheSize * cacheCheckPercentage / 100;
            temporaryMessageIdCache.clear();
            cacheLoader.load(target, lastReadJmsTimestamp, this);
        }
    }

    private void addTemporaryMessages(RoutedMessageIdCache newCache) {
        for(CacheEntry entry : temporaryMessageIdCache) {
            newCache.add(entry.route, entry.messageId);
        }
    }

    private static class CacheEntry {
        private String route;
        private MessageId messageId;
        public CacheEntry(String route, MessageId messageId) {
            this.route = route;
            this.messageId = messageId;
        }
    }
}
