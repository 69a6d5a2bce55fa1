package com.welnetia.jms.driver.mq;

public interface QueueConfigurations
{
    /**
     * Returns the default configuration when the queue has no entry of its own, never null.
     */
    QueueConfiguration get(String queueName);

    QueueConfiguration getDefault();

    /** set the value for the global default maximum number of un-acked messages */
    void setDefaultMaximumPendingAcknowledgements(int maximumPendingAcknowledgements);

}
