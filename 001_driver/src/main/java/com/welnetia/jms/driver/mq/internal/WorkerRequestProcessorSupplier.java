/*
 * Creates a WorkerRequestProcessor; creation may fail with an MQException.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;

@FunctionalInterface
interface WorkerRequestProcessorSupplier
{

    WorkerRequestProcessor get() throws MQException;
}
