/*
 * Times MQ queue gets and logs any that take over 100 milliseconds to the performance logger. It
 * also holds shared helpers for logging listener failures and warnings, and for deciding from an
 * MQ reason code whether the connection is broken. Both get overloads wrap the underlying call in
 * the same timing, and an MQException from the get propagates without being logged here.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;

import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;

public final class MQUtil {

    /**
     * Read once when the class loads, so changing the performance logger's level later neither
     * starts nor stops the timing.
     */
    private static final boolean logPerformance = LoggerUtil.getPerformanceLogger().isDebugEnabled();
    private static final long SLOW_GET_NANOS = TimeUnit.MILLISECONDS.toNanos(100L);

    private MQUtil() {
    }

    public static void get(String operation, String queueName, MQQueue queue, MQMessage message, MQGetMessageOptions gmo)
            throws MQException {
        long start = 0;
        if (logPerformance) {
            start = System.nanoTime();
        }
        queue.get(message, gmo);
        if (logPerformance) {
            long elapsed = System.nanoTime() - start;
            // Example: a get taking 150 ms is logged as 150 milliseconds, while one taking 80 ms
            // is not logged.
            if (elapsed > SLOW_GET_NANOS) {
                LoggerUtil.getPerformanceLogger().debug("Queue {}: slow get({}) {} milliseconds",
                        queueName, operation, TimeUnit.NANOSECONDS.toMillis(elapsed));
            }
        }
    }

    public static void get(String operation, String queueName, MQQueue queue, MQMessage message, MQGetMessageOptions gmo,
            int maxMsgSize) throws MQException {
        long start = 0;
        if (logPerformance) {
            start = System.nanoTime();
        }
        queue.get(message, gmo, maxMsgSize);
        if (logPerformance) {
            long elapsed = System.nanoTime() - start;
            if (elapsed > SLOW_GET_NANOS) {
                LoggerUtil.getPerformanceLogger().debug("Queue {}: slow get({}) {} milliseconds",
                        queueName, operation, TimeUnit.NANOSECONDS.toMillis(elapsed));
            }
        }
    }

    /**
     * Logs at warn level and attaches the stack trace only when debug is enabled; otherwise only
     * the formatted text with the throwable's toString is logged.
     */
    public static void handleMessageListenerException(Throwable t, MessageListener listener, Message message) {
        final Logger logger = LoggerUtil.getLogger();
        final String errorMessage = String.format("MessageListener %s threw \"%s\" while processing message \"%s\"", listener, t, message);
        if (logger.isDebugEnabled()) {
            logger.warn(errorMessage, t);
        }
        else {
            logger.warn(errorMessage);
        }
    }

    /**
     * Returns true only for MQRC_CONNECTION_BROKEN and the two other listed reason codes; any
     * other reason gives false.
     */
    static boolean connectionBroken(MQException e) {
        boolean result = false;
        switch (e.getReason()) {
            case MQException.MQRC_CONNECTION_BROKEN:
            case 2162:
            case 2273:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Logs nothing when warn is disabled, and adds the exception's stack trace only when debug is
     * also enabled.
     */
    static void reportException(Logger logger, String message, Exception e) {
        if (logger.isWarnEnabled()) {
            if (logger.isDebugEnabled()) {
                logger.warn(message, e);
            }
            else {
                logger.warn(message);
            }
        }
    }

}
