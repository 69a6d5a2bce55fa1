/*
 * Contract for handing out an MQQueueManager and later closing it, with failures reported as
 * MQException.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

public interface MQQueueManagerSupplier {
    MQQueueManager get() throws MQException;
    void close() throws MQException;
}
