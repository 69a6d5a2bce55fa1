/*
 * Tests the routing parts without a queue: the id cache that gives up on a route once it is full,
 * the refresh strategy that runs one load at a time, and the dispatcher that releases historical
 * messages in order. Loads acts as both the refresher and the response consumer, so the test
 * decides when a load answers and sees what the strategy passes on.
 */
package com.welnetia.jms.driver.mq.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.jms.Message;

import org.junit.Test;

public class RoutingRulesTest
{
    /**
     * One-byte ids; the list asserts rely on MessageId comparing by content.
     */
    private static MessageId id(int value)
    {
        return new MessageId(new byte[] {(byte) value});
    }

    @Test
    public void theCacheMarksARouteUnknownOnceItIsFull()
    {
        RoutedMessageIdCache cache = new RoutedMessageIdCache(3);
        cache.add("acme", id(1));
        cache.add("acme", id(2));
        cache.add("globex", id(3));
        cache.add("acme", id(4));
        // Size counts ids. The fourth add takes it past 3, so the route it was added to is dropped
        // and marked unknown, leaving only the other route's single id.
        assertEquals(1, cache.size());
        // Adds to an unknown route are ignored and remove keeps returning null for it, while a
        // route never seen gives an empty list.
        cache.add("acme", id(5));
        assertNull(cache.remove("acme"));
        assertNull(cache.remove("acme"));
        assertEquals(Collections.singletonList(id(3)), cache.remove("globex"));
        assertTrue(cache.remove("initech").isEmpty());

        RoutedMessageIdCache returned = new RoutedMessageIdCache(3);
        returned.add("globex", id(6));
        // put replaces the route's ids, so id 6 is gone and the size is 2.
        returned.put("globex", new ArrayList<>(Arrays.asList(id(7), id(8))));
        assertEquals(2, returned.size());
        returned.add("globex", id(9));
        assertEquals(Arrays.asList(id(7), id(8), id(9)), returned.remove("globex"));

        // A limit of 0 marks a route unknown on its first add.
        RoutedMessageIdCache selectorsOnly = new RoutedMessageIdCache(0);
        selectorsOnly.add("acme", id(1));
        assertNull(selectorsOnly.remove("acme"));
    }

    /**
     * Records each load it is asked for; the test answers it.
     */
    private static final class Loads implements CacheRefresher, Consumer<CacheRefreshResponse>
    {
        final List<Integer> targets = new ArrayList<>();
        Consumer<CacheRefreshResponse> responseConsumer;
        CacheRefreshResponse accepted;

        /**
         * Keeps the callback so the test can answer the load later.
         */
        @Override
        public void load(int maxCacheSize, long limitTimestamp, Consumer<CacheRefreshResponse> responseConsumer)
        {
            targets.add(maxCacheSize);
            this.responseConsumer = responseConsumer;
        }

        @Override
        public void accept(CacheRefreshResponse response)
        {
            accepted = response;
        }
    }

    /**
     * Every method of the proxy returns the timestamp, so getJMSTimestamp gives it.
     */
    private static Message timestamped(long timestamp)
    {
        return (Message) java.lang.reflect.Proxy.newProxyInstance(Message.class.getClassLoader(),
            new Class<?>[] {Message.class}, (proxy, method, args) -> timestamp);
    }

    @Test
    public void aRefreshStartsPastThePercentageOfTheLimitAndOneAtATime()
    {
        Loads loads = new Loads();
        // A limit of 100 with a percentage of 80 gives a threshold of 80. A read at size 80 starts
        // nothing, while one at 81 starts a load asked for 64 ids.
        CacheRefreshStrategyImpl strategy = new CacheRefreshStrategyImpl(loads, loads, 100, 80, 3600000);
        assertEquals(80, strategy.getCacheCheckThreshold());
        strategy.messageRead(80, "acme", id(1), timestamped(10));
        assertEquals(0, loads.targets.size());
        strategy.messageRead(81, "acme", id(2), timestamped(20));
        assertEquals(Collections.singletonList(64), loads.targets);
        // While that load is out, further reads and process calls start no second load.
        strategy.messageRead(90, "acme", id(3), timestamped(30));
        strategy.process(90, System.currentTimeMillis());
        assertEquals(1, loads.targets.size());

        RoutedMessageIdCache newCache = new RoutedMessageIdCache(100);
        // After the response, id 3, read at timestamp 30, is added to the new cache but id 2 at 20
        // is not. 30 is passed on as lastJMSTimestamp.
        loads.responseConsumer.accept(new CacheRefreshResponse(20, newCache));
        strategy.process(1, System.currentTimeMillis());
        assertEquals(newCache, loads.accepted.newCache);
        assertEquals(30, loads.accepted.lastJMSTimestamp);
        assertEquals(Collections.singletonList(id(3)), newCache.remove("acme"));

        // A response without a cache still ends the load, so the next read past 80 starts a second
        // one, and later reads wait for it.
        loads.responseConsumer.accept(new CacheRefreshResponse(0, null));
        strategy.messageRead(81, "acme", id(4), timestamped(40));
        assertEquals(2, loads.targets.size());
        strategy.process(81, System.currentTimeMillis());
        strategy.messageRead(99, "acme", id(5), timestamped(50));
        assertEquals(2, loads.targets.size());
    }

    /**
     * With a 1 ms interval, the elapsed interval alone starts a load once the cache holds ids:
     * size 0 starts nothing, and size 50 asks for 50.
     */
    @Test
    public void aRefreshStartsWhenTheIntervalPassesWithACache() throws InterruptedException
    {
        Loads loads = new Loads();
        CacheRefreshStrategyImpl strategy = new CacheRefreshStrategyImpl(loads, loads, 100, 100, 1);
        Thread.sleep(5);
        strategy.process(0, System.currentTimeMillis());
        assertEquals(0, loads.targets.size());
        strategy.process(50, System.currentTimeMillis());
        assertEquals(Collections.singletonList(50), loads.targets);
        strategy.messageRead(1000, "acme", id(1), timestamped(10));
        assertEquals(1, loads.targets.size());
    }

    @Test
    public void historicalMessagesAreDispatchedInOrderOnceTheGapsFill()
    {
        List<Object> dispatched = new ArrayList<>();
        MessageDispatcher dispatcher = (message, messageId) -> dispatched.add(messageId);
        OrderingMessageDispatcher ordering = new OrderingMessageDispatcher(3, "acme");
        Message message = timestamped(0);

        // Index 1 arrives before index 0, so it is held back until 0 comes, and then both go out
        // in order.
        assertEquals(QueueSegmentConsumer.DeliveryState.HISTORICAL, ordering.dispatch(1, id(2), message, dispatcher));
        assertTrue(dispatched.isEmpty());
        assertEquals(QueueSegmentConsumer.DeliveryState.HISTORICAL, ordering.dispatch(0, id(1), message, dispatcher));
        assertEquals(Arrays.asList(id(1), id(2)), dispatched);
        // A null message at index 2 suspends delivery and dispatches nothing.
        assertEquals(QueueSegmentConsumer.DeliveryState.SUSPENDED, ordering.dispatch(2, id(3), null, dispatcher));
        assertEquals(Arrays.asList(id(1), id(2)), dispatched);
    }
}
