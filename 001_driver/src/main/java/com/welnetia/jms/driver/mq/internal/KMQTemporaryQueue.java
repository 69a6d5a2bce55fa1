/*
 * A JMS TemporaryQueue backed by a TempQueueConsumer whose queue name it takes at construction.
 * delete closes that consumer's reader and then passes this queue to postDeleteAction.
 * deleteInternal closes the reader without that callback, and openReceiver reopens the same
 * consumer for reuse.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.jms.MQQueue;

import java.util.function.Consumer;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public class KMQTemporaryQueue extends MQQueue implements TemporaryQueue {

    private final Consumer<KMQTemporaryQueue> postDeleteAction;
    private final TempQueueConsumer receiver;

    public KMQTemporaryQueue(TempQueueConsumer receiver, Consumer<KMQTemporaryQueue> postDeleteAction) throws JMSException {
        super(receiver.getQueueName());
        this.postDeleteAction = postDeleteAction;
        this.receiver = receiver;
        setPersistence(1);
    }

    @Override
    public void delete() throws JMSException {
        // If closing throws, the exception leaves before postDeleteAction runs, so the queue is
        // not handed on.
        deleteInternal();
        postDeleteAction.accept(this);
    }

    /**
     * Closes the receiver without running postDeleteAction.
     * @throws KMQJMSException if IBM mq throws MQException
     */
     void deleteInternal() throws KMQJMSException {
        try {
            receiver.processReaderClose(new Command.CloseReaderCommand(()->{}));
        } catch (MQException e) {
            throw new KMQJMSException(e);
        }
    }
    /**
     * Opens the receiver and returns it.
     * @return the reopened receiver.
     */
    QueueConsumerImpl openReceiver() {
        receiver.reopen();
        return receiver;
    }
}
