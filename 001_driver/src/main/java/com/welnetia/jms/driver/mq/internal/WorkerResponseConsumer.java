/*
 * Receives each finished request back as a Command from the processor.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;

import javax.jms.JMSException;

@FunctionalInterface
interface WorkerResponseConsumer
{

    void consume(Command request) throws MQException, JMSException;

}
