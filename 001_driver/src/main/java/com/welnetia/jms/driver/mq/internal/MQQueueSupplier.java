/*
 * Contract for obtaining an MQQueue from a given queue manager and for closing it, with failures
 * reported as MQException.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

interface MQQueueSupplier {
    MQQueue get(MQQueueManager queueManager) throws MQException;
    void close() throws MQException;
}
