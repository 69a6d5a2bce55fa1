/*
 * Checks how MQDriverConfigurationBuilder resolves per-queue settings. A queue's unset values come
 * from the defaults block, and a name with no block of its own gets the default configuration. A
 * routing property changes the distribution. Out-of-range numbers throw IllegalArgumentException.
 * Distribution names parse only in the form that toString gives.
 */
package com.welnetia.jms.driver.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welnetia.jms.driver.mq.QueueConfiguration.Distribution;
import com.welnetia.jms.driver.mq.internal.QueueConfigurationImpl;
import com.welnetia.jms.driver.mq.internal.QueueConfigurationsImpl;

import org.junit.Test;

public class MQDriverConfigurationBuilderTest
{
    @Test
    public void queueSettingsFallBackToTheDefaults()
    {
        // setDefaults() and queue(...) each return a sub-builder whose done() returns to the outer
        // builder; only the last done() builds the configuration.
        MQDriverConfiguration configuration = new MQDriverConfigurationBuilder()
            .setDefaults().maximumPendingAcknowledgements(5).readIntervalMillis(50).done()
            .queue("SCORES").distribution(Distribution.ALL).routingCacheSizeLimit(10).done()
            .queueSessionWorkerCount(3)
            .done();

        QueueConfiguration scores = configuration.get("SCORES");
        assertEquals(Distribution.ALL, scores.getDistribution());
        assertEquals(10, scores.getRoutingCacheSizeLimit());
        // SCORES set neither the pending limit nor the read interval, so 5 and 50 come from the
        // setDefaults block.
        assertEquals(5, scores.getMaximumPendingAcknowledgements());
        assertEquals(50, scores.getReadIntervalMillis());
        // Nothing set the check percentage or check interval, so 80 and 3600000 ms (one hour) are
        // built-in defaults.
        assertEquals(80, scores.getRoutingCacheCheckPercentage());
        assertEquals(3600000, scores.getRoutingCacheCheckIntervalMillis());
        // An unconfigured queue name gets a configuration equal to the default, with distribution
        // ONE and no routing property.
        assertEquals(configuration.getDefault(), configuration.get("OTHER"));
        assertEquals(Distribution.ONE, configuration.get("OTHER").getDistribution());
        assertNull(configuration.get("OTHER").getRoutingPropertyName());
        assertEquals(3, configuration.getQueueSessionWorkerCount());
        // Without an explicit worker count the value is 1, and the built-in pending
        // acknowledgement limit is 100.
        assertEquals(1, new MQDriverConfigurationBuilder().done().getQueueSessionWorkerCount());
        assertEquals(100, new MQDriverConfigurationBuilder().done().getDefault().getMaximumPendingAcknowledgements());
    }

    @Test
    public void queueConfigurationsTakeEveryDefaultGiven()
    {
        QueueConfigurationsImpl configurations = new QueueConfigurationsImpl();
        configurations.add("Q", new QueueConfigurationImpl());
        // The defaults are given after the queue was added and still fill every field the queue
        // left unset.
        configurations.setDefaults(new QueueConfigurationImpl()
            .readIntervalMillis(50).routingCacheCheckIntervalMillis(5).routingCacheCheckPercentage(40));
        QueueConfiguration queue = configurations.get("Q");
        assertEquals(50, queue.getReadIntervalMillis());
        assertEquals(5, queue.getRoutingCacheCheckIntervalMillis());
        assertEquals(40, queue.getRoutingCacheCheckPercentage());
    }

    @Test
    public void routingTurnsADefaultedOneIntoAllAndRefusesAnExplicitOne()
    {
        // Only the routing property is set, so the distribution that would otherwise default to
        // ONE comes out as ALL.
        MQDriverConfiguration configuration = new MQDriverConfigurationBuilder()
            .queue("ROUTED").routingProperty("customer").done()
            .done();
        assertEquals(Distribution.ALL, configuration.get("ROUTED").getDistribution());
        try
        {
            // A routing property combined with an explicit ONE is refused with
            // IllegalArgumentException somewhere in this chain.
            new MQDriverConfigurationBuilder().queue("ROUTED").routingProperty("customer").distribution(Distribution.ONE).done();
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void percentageAndIntervalBounds()
    {
        QueueConfigurationBuilder queue = new MQDriverConfigurationBuilder().queue("Q");
        // The bounds are inclusive: a percentage of 0 or 100 and an interval of 0 are accepted,
        // while -1, 101, a negative interval and a worker count of 0 all throw.
        queue.routingCacheCheckPercentage(0).routingCacheCheckPercentage(100).routingCacheCheckIntervalMillis(0);
        for (Runnable invalid : new Runnable[] {
            () -> queue.routingCacheCheckPercentage(-1),
            () -> queue.routingCacheCheckPercentage(101),
            () -> queue.routingCacheCheckIntervalMillis(-1),
            () -> new MQDriverConfigurationBuilder().queueSessionWorkerCount(0)})
        {
            try
            {
                invalid.run();
                fail();
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }

    @Test
    public void distributionParsesLowerCaseOnly()
    {
        // parse accepts "all" and whatever ONE.toString() returns, so toString and parse
        // round-trip; upper-case "ALL" and unknown names throw.
        assertEquals(Distribution.ALL, Distribution.parse("all"));
        assertEquals(Distribution.ONE, Distribution.parse(Distribution.ONE.toString()));
        for (String invalid : new String[] {"ALL", "some"})
        {
            try
            {
                Distribution.parse(invalid);
                fail();
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}
