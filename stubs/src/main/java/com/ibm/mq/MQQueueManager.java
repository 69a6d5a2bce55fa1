package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for an IBM MQ queue manager connection: no queue manager can be had here, so the queues
 * live in memory, shared by every MQQueueManager built with the same name in this JVM. Host, port
 * and channel are settings only; nothing listens on a port. A queue exists from its first access.
 */
public class MQQueueManager
{
    /** One lock guards every in-memory queue; waiting gets wait on it. */
    static final Object LOCK = new Object();
    private static final Map<String, Map<String, List<MQQueue.Entry>>> QUEUES_BY_MANAGER = new HashMap<>();
    private static final AtomicLong DYNAMIC_QUEUE_COUNT = new AtomicLong();

    final Map<String, List<MQQueue.Entry>> queues;
    /** Messages got under syncpoint, until backout. */
    final List<MQQueue.Entry> unitOfWork = new ArrayList<>();
    private volatile boolean connected = true;

    public MQQueueManager(String name, Hashtable<String, Object> properties) throws MQException
    {
        synchronized (LOCK)
        {
            queues = QUEUES_BY_MANAGER.computeIfAbsent(name, key -> new HashMap<>());
        }
    }

    public MQQueue accessQueue(String name, int openOptions) throws MQException
    {
        return accessQueue(name, openOptions, null, null, null);
    }

    /**
     * With a dynamic queue name, a temporary queue named by it and a unique suffix is made from the
     * model queue, and goes when the returned handle is closed.
     */
    public MQQueue accessQueue(String name, int openOptions, String queueManagerName, String dynamicQueueName,
                               String alternateUserId) throws MQException
    {
        // openOptions is ignored, so any handle may put, get, browse or inquire; IBM MQ rejects
        // operations its open options do not allow.
        checkConnected();
        synchronized (LOCK)
        {
            String queueName = dynamicQueueName == null
                ? name : dynamicQueueName + Long.toHexString(DYNAMIC_QUEUE_COUNT.incrementAndGet()).toUpperCase();
            List<MQQueue.Entry> entries = queues.computeIfAbsent(queueName, key -> new ArrayList<>());
            return new MQQueue(this, queueName, entries, dynamicQueueName != null);
        }
    }

    /**
     * Puts back every message got under syncpoint, unmarked and with its backout count raised.
     */
    public void backout() throws MQException
    {
        checkConnected();
        synchronized (LOCK)
        {
            for (MQQueue.Entry entry : unitOfWork)
            {
                entry.heldBy = null;
                entry.message.backoutCount++;
                entry.markedBy.clear();
                entry.coOpMarkedBy = null;
            }
            unitOfWork.clear();
            LOCK.notifyAll();
        }
    }

    public void disconnect() throws MQException
    {
        connected = false;
    }

    public void close() throws MQException
    {
        disconnect();
    }

    void checkConnected() throws MQException
    {
        if (!connected)
        {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_HCONN_ERROR);
        }
    }
}
