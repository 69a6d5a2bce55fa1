/*
 * Hooks a reader calls to keep a routed message-id cache fresh: process on each pass and
 * messageRead per message; NOOP ignores both.
 */
package com.welnetia.jms.driver.mq.internal;

import javax.jms.Message;

interface CacheRefreshStrategy {
    CacheRefreshStrategy NOOP = new CacheRefreshStrategy() {
        @Override
        public void process(int cacheSize, long currentTimeMillis) {
        }

        @Override
        public void messageRead(int cacheSize, String route, MessageId messageId, Message message) {
        }
    };

    void process(int cacheSize, long currentTimeMillis);

    void messageRead(int cacheSize, String route, MessageId messageId, Message message);
}
