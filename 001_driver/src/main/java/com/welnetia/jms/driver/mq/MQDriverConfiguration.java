package com.welnetia.jms.driver.mq;

/**
 * Per-queue settings fall back to the defaults returned by getDefault().
 */
public interface MQDriverConfiguration
{
    void setDefaultMaximumPendingAcknowledgements(int maximumPendingAcknowledgements);
    void setDefaultQueueReadIntervalMillis(long readIntervalMillis);
    void setQueueSessionWorkerThreads(int value);

    /*
     * Get the configuration for a specific queue
     */
    QueueConfiguration get(String queueName);

    /*
     * Get the default queue configuration
     */
    QueueConfiguration getDefault();

    /*
     * Get the number of queue session worker threads
     */
    int getQueueSessionWorkerCount();
}
