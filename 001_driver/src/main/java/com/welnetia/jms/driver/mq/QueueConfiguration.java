package com.welnetia.jms.driver.mq;

public interface QueueConfiguration
{
    public enum Distribution
    {
        /*
         * Distribute the message to at most one consumer of the queue, acknowledging it
         * after this consumer has completed processing
         */
        ONE,

        /*
         * Distribute the message to every consumer of the queue, acknowledging it after
         * every consumer has completed processing
         */
        ALL;

        // allow only lower case
        public static Distribution parse(String value)
        {
            Distribution result = null;
            boolean lowercaseOnly = value.toLowerCase().equals(value);
            if (!lowercaseOnly)
            {
                throw new IllegalArgumentException(value);
            }
            try
            {
                result = Distribution.valueOf(value.toUpperCase());
            }
            catch (IllegalArgumentException e)
            {
                throw new IllegalArgumentException(value);
            }
            return result;
        }

        /**
         * Lower-case form so that parse(toString()) gives back the same constant.
         */
        public String toString()
        {
            return name().toLowerCase();
        }
    }

    /**
     * Get the maximum pending acknowledgements per JMS session, i.e. the number of messages for which
     * an acknowledge completion callback has not been received
     */
    int getMaximumPendingAcknowledgements();

    /*
     * Get the distribution policy
     */
    Distribution getDistribution();

    /*
     * Get the amount of time after which, if CPU time has been available, a new session
     * should check the cache for entries from previous sessions
     */
    long getRoutingCacheCheckIntervalMillis();

    /*
     * Get the percentage probability that a new session for which CPU time is available
     * should check for entries from previous session
     */
    int getRoutingCacheCheckPercentage();

    /*
     * Get the maximum number of entries allowed to be stored in the JMS session cache
     */
    int getRoutingCacheSizeLimit();

    /*
     * Get the name of the JMS message property by which to route messages
     */
    String getRoutingPropertyName();

    /*
     * Get the number of milliseconds after an attempt to read a message times out
     */
    long getReadIntervalMillis();
}
