package com.welnetia.jms.driver.mq.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches messageIds for a physical queue that have been read but not delivered because they contain a routing property
 * value that does not match a known sub-queue.  If the cache size limit is exceeded, the sub-queue is marked as "unknown",
 * and consumer initialization for that sub-queue will unconditionally use a selector to gain access to the historical
 * messages for that sub-queue.
 */
final class RoutedMessageIdCache {
    /**
     * UNKNOWN and EMPTY are separate instances so identity checks can tell "route overflowed" from
     * "no ids cached".
     */
    private static final List<MessageId> UNKNOWN = Collections.emptyList();
    private static final List<MessageId> EMPTY = Collections.emptyList();

    private final int maximumSize;
    private final Map<String, List<MessageId>> messageIdsByRoute;
    private int size;

    RoutedMessageIdCache(int maximumSize) {
        this.maximumSize = maximumSize;
        this.messageIdsByRoute = new HashMap<>(maximumSize / 8);
    }

    public void add(String route, MessageId messageId) {
        final List<MessageId> entry = messageIdsByRoute.get(route);
        // Once a route is marked unknown, further ids are ignored until put replaces the marker.
        if (entry == UNKNOWN) {
            return;
        }
        // With maximumSize 0 every route becomes unknown on first add, so selectors are always
        // used and no warning is logged.
        if (size >= maximumSize) {
            messageIdsByRoute.put(route, UNKNOWN);
            if (maximumSize != 0) {
                LoggerUtil.getLogger().warn(
                    "Routed message id cache full, maximum number of entries {} exceeded, performance may be degraded, consider increasing the size limit using queue configuration property \"routing.cache.size\"",
                    maximumSize
                );
            }
            // The dropped entry's ids no longer count toward size.
            if (entry != null) {
                size -= entry.size();
            }
            return;
        }
        List<MessageId> result;
        if (entry == null) {
            result = newEntry();
            messageIdsByRoute.put(route, result);
        }
        else {
            result = entry;
        }
        result.add(messageId);
        this.size++;
    }

    /**
     * Returns null for an unknown route and leaves the marker in place, EMPTY when nothing is
     * cached, else the ids, which are removed.
     */
    public List<MessageId> remove(String route) {
        List<MessageId> result = messageIdsByRoute.remove(route);
        if (result == UNKNOWN) {
            messageIdsByRoute.put(route, result);
            return null;
        }
        if (result == null) {
            return EMPTY;
        }
        return result;
    }

    public int maximumSize() {
        return maximumSize;
    }

    /**
     * Adjusts size by the difference; with 3 old ids and 5 new ones size grows by 2.
     */
    public List<MessageId> put(String route, List<MessageId> messageIds) {
        List<MessageId> previous = messageIdsByRoute.put(route, messageIds);
        final int previousEntryCount = previous == null ? 0 : previous.size();
        // Assumes messageIds is not null, since size() is called on it.
        size += messageIds.size() - previousEntryCount;
        return previous;
    }

    public int size() {
        return size;
    }

    private List<MessageId> newEntry() {
        return new ArrayList<>();
    }
}
