/*
 * Schedules polling reads with backoff. The interval starts at 5 ms and doubles, up to the
 * configured maximum, after each pass that drained the queue. It falls back to 5 ms with an
 * immediate read whenever messages may remain.
 */
package com.welnetia.jms.driver.mq.internal;

public class WaitTimeManager {
    private final long maxReadIntervalMillis;
    private long currentReadIntervalMillis;
    private long nextScheduledReadTimeMillis;

    public WaitTimeManager(long readInterval) {
        this.maxReadIntervalMillis = readInterval;
        this.currentReadIntervalMillis = 5;
        // The first read is due at once.
        this.nextScheduledReadTimeMillis = System.currentTimeMillis();
    }

    public boolean isDueForReading(long currentTimeMillis) {
        return currentTimeMillis >= nextScheduledReadTimeMillis;
    }

    public long getPendingTimeMillis(long currentTimeMillis) {
        if (isDueForReading(currentTimeMillis)) {
            return 0L;
        }
        else {
            return nextScheduledReadTimeMillis - currentTimeMillis;
        }
    }

    public long getUpdatedPendingTimeMillis(boolean messagesMayRemain) {
        if (messagesMayRemain) {
            this.currentReadIntervalMillis = 5;
            this.nextScheduledReadTimeMillis = System.currentTimeMillis();
            return 0L;
        }
        else {
            if (currentReadIntervalMillis < maxReadIntervalMillis) {
                // With a maximum of 100 ms the wait runs 10, 20, 40, 80, then 100 ms and stays
                // there.
                this.currentReadIntervalMillis = Math.min(
                    2L * currentReadIntervalMillis,
                    maxReadIntervalMillis
                );
            }
            this.nextScheduledReadTimeMillis = System.currentTimeMillis() + currentReadIntervalMillis; 
            return this.currentReadIntervalMillis;
        }
    }
}
