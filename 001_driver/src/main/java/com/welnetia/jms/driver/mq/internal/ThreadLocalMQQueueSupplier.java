/*
 * Gives each calling thread its own MQQueue handle, opened lazily by the subclass's initialValue,
 * and records every handle so that close can close them all. The queue manager argument is used
 * only on a thread's first call; later calls return the cached handle whatever manager they pass.
 * Close keeps the first MQException, clears the record and rethrows it after trying every handle.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.welnetia.mina.netty.util.threadlocal.VicariousThreadLocal;

abstract class ThreadLocalMQQueueSupplier implements MQQueueSupplier {
    private final ThreadLocal<MQQueue> queue = new VicariousThreadLocal<>();
    private final Queue<MQQueue> queues = new ConcurrentLinkedQueue<>();

    @Override
    public MQQueue get(MQQueueManager queueManager) throws MQException {
        MQQueue result = queue.get();
        if (result == null) {
            result = initialValue(queueManager);
            queue.set(result);
            queues.add(result);
        }
        return result;
    }

    @Override
    public void close() throws MQException {
        MQException exception = null;
        for (MQQueue queue : queues) {
            try {
                queue.close();
            }
            catch (MQException e) {
                if (exception == null) {
                    exception = e;
                }
            }
        }
        queues.clear();
        if (exception != null) {
            throw exception;
        }
    }

    protected abstract MQQueue initialValue(MQQueueManager queueManager) throws MQException;
}
