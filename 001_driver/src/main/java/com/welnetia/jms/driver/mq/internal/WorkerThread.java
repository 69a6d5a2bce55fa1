/*
 * Runs one worker loop that drains a shared request queue, hands each request to a processor
 * obtained from the supplier when the thread starts, and idles with backoff when the queue is
 * empty. A failure on a single request is logged and the loop goes on. A broken MQ connection or
 * any unexpected Throwable ends the thread and is reported to the ExceptionListener. requestClose
 * stops the loop at its next check.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;

import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.agrona.concurrent.BackoffIdleStrategy;
import org.agrona.concurrent.IdleStrategy;
import org.slf4j.Logger;

public class WorkerThread extends Thread
{
    public static final String THREAD_NAME_PREFIX = "kzmq_worker_";

    /**
     * Counter shared by all WorkerThreads, giving the names kzmq_worker_1, kzmq_worker_2 and so
     * on.
     */
    private static int id = 0;

    private volatile boolean closeRequested;

    /**
     * Agrona backoff: with no work it spins 10 times, yields 10 times, then parks for 10 ms,
     * doubling to 20, 40 and 80 ms up to a cap of 100 ms. Any pass that processed a request resets
     * it.
     */
    private IdleStrategy awaitingWorkIdleStrategy = new BackoffIdleStrategy(
            10,
            10,
            TimeUnit.MILLISECONDS.toNanos(10),
            TimeUnit.MILLISECONDS.toNanos(100));

    private final Queue<WorkerRequest> requests;

    private WorkerRequestProcessorSupplier processorSupplier;
    private final ExceptionListener exceptionListener;
    private final Logger logger;

    private WorkerRequestProcessor processor;

    WorkerThread(
            WorkerRequestProcessorSupplier processorSupplier,
            Queue<WorkerRequest> requests,
            ExceptionListener exceptionListener,
            Logger logger)
    {
        super(THREAD_NAME_PREFIX + (++id));
        this.requests = requests;
        this.processorSupplier = processorSupplier;
        this.exceptionListener = exceptionListener;
        this.logger = logger;
    }

    void requestClose()
    {
        this.closeRequested = true;
    }

    @Override
    public void run()
    {
        logger.debug(String.format("Thread %s starting", Thread.currentThread().getName()));
        Throwable cause = null;
        try
        {
            // The processor is created on this thread, so a supplier failure goes through the same
            // handlers as a failure in the loop.
            this.processor = processorSupplier.get();
            process();
        }
        catch (MQException e)
        {
            cause = e;
            exceptionListener.onException(new KMQJMSException(e));
        }
        catch (Throwable t)
        {
            cause = t;
            reportUnexpectedException(t);
            exceptionListener.onException(new JMSException(t.toString()));
        }
        if (cause == null)
        {
            logger.debug(String.format("Thread %s ending normally", Thread.currentThread().getName()));
        }
        else
        {
            logger.debug(String.format("Thread %s ending due to exception \"%s\"", Thread.currentThread().getName(), cause));
        }
    }

    private void process() throws MQException
    {
        // closeRequested is checked only after a full drain and an idle step, so a close waits for
        // the queue to empty and for at most one park of up to 100 ms.
        while (!closeRequested)
        {
            WorkerRequest request;

            int workDone = 0;

            while ((request = requests.poll()) != null)
            {
                try
                {
                    processor.process(request);
                    // Only successful requests count, so a pass where every request failed still
                    // lets the idle strategy back off.
                    ++workDone;
                }
                catch (MQException e)
                {
                    // A broken connection is rethrown to end the loop, and run passes it to the
                    // ExceptionListener; other MQ errors affect only this request.
                    if (MQUtil.connectionBroken(e))
                    {
                        reportBrokerDownException(e);
                        throw e;
                    }
                    else
                    {
                        reportException(e);
                    }
                }
                catch (JMSException e)
                {
                    reportException(e);
                }
            }

            awaitingWorkIdleStrategy.idle(workDone);
        }

    }

    void reportException(
        Exception e)
    {
        MQUtil.reportException(
                logger,
                String.format("Worker thread caught exception \"%s\"", e),
                e);
    }

    JMSException reportBrokerDownException(
        MQException e)
    {
        JMSException je = new KMQJMSException(e);
        String message = String.format(
                "Worker thread caught exception \"%s\", IBM MQ connection has been lost, reconnection will be attempted",
                je.toString());
        logger.warn(message, je);
        return je;
    }

    JMSException reportUnexpectedException(
        Throwable e)
    {
        String message = String.format(
            "Worker thread caught unexpected exception \"%s\", " +
            "IBM MQ connection will be reestablished",
            e.toString());
        logger.error(message, e);

        return new JMSException(message);
    }

}
