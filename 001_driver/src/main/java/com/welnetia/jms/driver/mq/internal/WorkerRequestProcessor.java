/*
 * Contract for running one WorkerRequest; MQ and JMS failures reach the caller.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;

import javax.jms.JMSException;

interface WorkerRequestProcessor
{

    void process(WorkerRequest request) throws MQException, JMSException;

}
