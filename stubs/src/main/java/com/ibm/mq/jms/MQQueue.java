package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * Stand-in for the IBM MQ JMS queue of stubs/: a queue name, optionally on a named queue manager.
 */
public class MQQueue implements Queue
{
    private final String queueManagerName;
    private final String baseQueueName;
    private int persistence;

    public MQQueue(String baseQueueName) throws JMSException
    {
        this(null, baseQueueName);
    }

    public MQQueue(String queueManagerName, String baseQueueName) throws JMSException
    {
        this.queueManagerName = queueManagerName;
        this.baseQueueName = baseQueueName;
    }

    public String getBaseQueueName()
    {
        return baseQueueName;
    }

    /**
     * The queue as a URI, "queue://QM/NAME", with an empty queue manager when none was named.
     */
    @Override
    public String getQueueName() throws JMSException
    {
        return toString();
    }

    /**
     * Persistence is only stored, while IBM MQ applies it to the messages sent.
     */
    public void setPersistence(int persistence) throws JMSException
    {
        this.persistence = persistence;
    }

    @Override
    public String toString()
    {
        return "queue://" + (queueManagerName == null ? "" : queueManagerName) + "/" + baseQueueName;
    }
}
