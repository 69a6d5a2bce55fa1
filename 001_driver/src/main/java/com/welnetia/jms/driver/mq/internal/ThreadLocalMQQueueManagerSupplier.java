/*
 * Gives each calling thread its own MQQueueManager, created lazily by the subclass's initialValue,
 * and records every manager made so that close can disconnect them all. Close tries each one and
 * keeps only the first MQException. It clears the record and rethrows that exception after the
 * loop, so one failure does not stop the rest from disconnecting.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.welnetia.mina.netty.util.threadlocal.VicariousThreadLocal;

abstract class ThreadLocalMQQueueManagerSupplier implements MQQueueManagerSupplier {
    private final ThreadLocal<MQQueueManager> manager = new VicariousThreadLocal<>();
    private final Queue<MQQueueManager> managers = new ConcurrentLinkedQueue<>();

    @Override
    public MQQueueManager get() throws MQException {
        MQQueueManager result = manager.get();
        if (result == null) {
            result = initialValue();
            manager.set(result);
            managers.add(result);
        }
        return result;
    }

    @Override
    public void close() throws MQException {
        MQException exception = null;
        for (MQQueueManager manager : managers) {
            try {
                manager.disconnect();
            }
            catch (MQException e) {
                if (exception == null) {
                    exception = e;
                }
            }
        }
        managers.clear();
        if (exception != null) {
            throw exception;
        }
    }

    protected abstract MQQueueManager initialValue() throws MQException;
}
