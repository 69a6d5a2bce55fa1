/*
 * Runs a background refresh that takes a queue manager from the supplier and reads the queue's
 * current depth. If the depth is within the target, it browses the queue and records each
 * message's routing property value and message id in a new RoutedMessageIdCache. Browsing stops at
 * the first message whose JMS timestamp is past limitTimestamp, or when a get finds no message.
 * The result goes to responseConsumer: the cache with the last accepted timestamp, or (0, null)
 * when the depth is too high or an MQ or JMS error occurs. requestClose stops the loop before its
 * next get, and run closes and disconnects the queue manager when it ends.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.time.Duration;
import java.util.function.Consumer;

import javax.jms.JMSException;

public class CacheRefreshThread extends Thread
{
	/**
	 * Volatile so that a requestClose call from another thread is seen by the browse loop running
	 * in this thread.
	 */
	private volatile boolean closeRequested;
	private static int id = 0;
	public static final String THREAD_NAME_PREFIX = "kzmq_refresh_";

	private final String queueName;
	private final MQQueueManagerSupplier qmSupplier;
	private final int maxCacheSize;
	private final Consumer<CacheRefreshResponse> responseConsumer;
	private final String routingProperty;
	private final long limitTimestamp;
	private final int targetSize;
	/**
	 * Assigned at the start of process and read in run's finally block, so it is closed even when
	 * process throws part way.
	 */
	private MQQueueManager queueManager;

	CacheRefreshThread(
		String queueName, 
		MQQueueManagerSupplier qmSupplier,
		String routingProperty,
		int maxCacheSize,
		int targetSize,
		long limitTimestamp,
		Consumer<CacheRefreshResponse> responseConsumer)
	{
		// The static counter is pre-incremented, so the first thread created is named
		// "kzmq_refresh_1" and the second "kzmq_refresh_2".
		super(THREAD_NAME_PREFIX + (++id));
		this.queueName = queueName;
		this.qmSupplier = qmSupplier;
		this.routingProperty = routingProperty;
		this.maxCacheSize = maxCacheSize;
		this.targetSize = targetSize;
		this.limitTimestamp = limitTimestamp;
		this.responseConsumer = responseConsumer;
	}

	void requestClose()
	{
		// The flag is only checked at the top of each browse iteration, so a get already in
		// progress finishes first; stopping this way returns from process without sending any
		// response.
		closeRequested = true;
	}

	// There is little point in catching discrete exceptions in the user thread
	//  as there is no one to pass them on to.  So instead we log the exception
	//  and terminate the thread.
	@Override
	public void run()
	{
		try
		{
			process();
		}
		catch (JMSException | MQException e)
		{
			// an exception occurred building the 
			//  cache, so ignore it and don't pursue further
			MQUtil.reportException(LoggerUtil.getLogger(), queueName, e);	
			// Errors still produce a response, with no cache and timestamp 0, so the consumer is
			// told the refresh ended.
			responseConsumer.accept(new CacheRefreshResponse(0, null));
		}
		finally
		{
			if (queueManager != null)
			{
				try 
				{
					// Any MQException from cleanup is swallowed, so run never throws out of the
					// finally block.
					queueManager.close();
					queueManager.disconnect();
				} catch (MQException ignored)
				{
				}
			}
		}
	}

	private void process() throws JMSException, MQException
	{
		queueManager = qmSupplier.get();

		int queueSize = getQueueSize();
		// A depth equal to the target still refreshes: with a target of 1000, a depth of 1000
		// proceeds and a depth of 1001 is skipped.
		if (queueSize > targetSize)
		{
			if (LoggerUtil.getLogger().isDebugEnabled())
			{
				LoggerUtil.getLogger().debug(
					String.format("Routing cache refresh is not being done for queue %s, queue depth %d exceeds target of %d",
						queueName,
						queueSize,
						targetSize));
			}
			responseConsumer.accept(new CacheRefreshResponse(0, null));
			return;
		}

		if (LoggerUtil.getLogger().isInfoEnabled())
		{
			LoggerUtil.getLogger().info(
					String.format("Routing cache refresh starting for queue %s, queue depth is %d",
						queueName,
						queueSize));
		}
		
		// open the queue for browsing
		int openOptions = 1048586;
		
		MQQueue queue = queueManager.accessQueue(queueName, openOptions);

		MQGetMessageOptions gmo = new MQGetMessageOptions();
		// browse get options, waiting up to one second for a message
		gmo.options = 152043537;
		gmo.waitInterval = 1000;

		RoutedMessageIdCache newCache = new RoutedMessageIdCache(maxCacheSize);
		
		// Stays 0 if no message is accepted, in which case the response carries timestamp 0 and an
		// empty cache.
		long cacheTimestamp = 0;
		int count = 0;
		long start = System.currentTimeMillis();
		do
		{
			if (closeRequested)
			{
				return;
			}

			try
			{
				MQMessage message = new MQMessage();
				MQUtil.get("cacheRefresh", queueName, queue, message, gmo);
				long jmsTimestamp = KMQMessage.getJMSTimestamp(message);
				// Example with limitTimestamp 500 and messages stamped 100, 200 and 600: the first
				// two are cached, the loop breaks at 600, cacheTimestamp ends at 200 and count at
				// 2.
				if (jmsTimestamp > limitTimestamp)
				{
					if (LoggerUtil.getLogger().isDebugEnabled())
					{
						LoggerUtil.getLogger().debug(
							String.format("Routing cache refresh ending for queue %s because reached timestamp %d GT %d",
								queueName,
								jmsTimestamp,
								limitTimestamp));
					}
					break;
				}
				MessageId messageId = new MessageId(message.messageId);
				String route = KMQMessage.getStringProperty(message, routingProperty);
				newCache.add(route, messageId);
				cacheTimestamp = jmsTimestamp;
				count++;
			}
			catch (MQException e)
			{
				// Running out of messages is the normal way the loop ends; any other reason code
				// propagates to run, which reports it and sends (0, null).
				if (e.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE)
				{
					if (LoggerUtil.getLogger().isDebugEnabled())
					{
						LoggerUtil.getLogger().debug(
							String.format("Routing cache refresh ending for queue %s because reached end of messages",
									queueName));
					}
					break;
				}
				throw e;
			}
		} while (true);

		if (LoggerUtil.getLogger().isInfoEnabled())
		{
			// Elapsed time is truncated to whole seconds, so 2500 ms is logged as PT2S.
			long seconds = ((System.currentTimeMillis() - start) / 1000);
			LoggerUtil.getLogger().info(String.format(
				"Routing cache refresh completed for queue %s, retrieved %d messages in %s",
				queueName,
				count,
				Duration.ofSeconds(seconds)));
		}

		responseConsumer.accept(new CacheRefreshResponse(cacheTimestamp, newCache));
	}

	private int getQueueSize() throws MQException
	{
		// open the queue so that its current depth can be inquired
		int openOptions = 8226; 
		MQQueue queue = queueManager.accessQueue(queueName, openOptions);
		int result = queue.getCurrentDepth();
		// The depth handle is closed here, before process opens its own browse handle on the same
		// queue.
		queue.close();
		return result;
	}
}
