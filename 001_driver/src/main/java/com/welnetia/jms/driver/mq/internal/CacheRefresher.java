/*
 * A single-method contract that takes a size cap, a timestamp limit and a consumer for the
 * CacheRefreshResponse.
 */
package com.welnetia.jms.driver.mq.internal;

import java.util.function.Consumer;

@FunctionalInterface
public interface CacheRefresher
{
	void load(
		int maxCacheSize, 
		long limitTimestamp, 
		Consumer<CacheRefreshResponse> responseConsumer);
}
