package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;

import javax.jms.JMSException;

/**
 * Unit of polling work run by QueueReaderThread, which drops a reader once its process returns -1.
 */
interface QueueReader
{
    void requestClose();

    /**
     * Polls/iterates as long as there are messages.
     * @return The time in milliseconds to wait before polling again. 0 means
     *         poll again immediately, Long.MAX_VALUE means no pending wait,
     *         -1 means the reader is closed.
     * @throws MQException on an MQ failure, such as a lost broker connection
     */
    long process() throws MQException, JMSException;
}
