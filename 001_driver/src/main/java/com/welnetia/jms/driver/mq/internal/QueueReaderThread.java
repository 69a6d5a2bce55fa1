/*
 * Runs one thread that repeatedly calls process on a list of QueueReaders. Other threads add or
 * remove readers only by posting requests to a bounded queue, so the list itself is touched only
 * by this thread. Each pass applies pending requests, polls every reader, then sleeps for the
 * shortest wait a reader asked for. A broken broker connection or an unexpected Throwable ends the
 * loop; remaining readers are then asked to close, the latch is released, and the exception
 * listener is called once. close sets the flag and waits up to 5 seconds for that latch.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.agrona.concurrent.ManyToOneConcurrentArrayQueue;
import org.slf4j.Logger;

public class QueueReaderThread extends Thread
{
    public static final String THREAD_NAME_PREFIX = "kz_send_";
    /**
     * Numbers the thread names, so the second instance is named "kzmq_receive_2".
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Substituted for a null listener so run can call the listener without a null check.
     */
    private static final ExceptionListener NO_OP = new ExceptionListener()
    {
        @Override
        public void onException(JMSException exception)
        {
        }
    };
    private final ExceptionListener exceptionListener;

    private final Logger logger;
    /**
     * Holds at most 1024 pending requests; many threads may offer, only this thread polls.
     */
    private final ManyToOneConcurrentArrayQueue<AddRemoveRequest> addRemoveRequests = new ManyToOneConcurrentArrayQueue<>(1024);

    public void add(QueueReader receiver)
    {
        // Takes effect at the start of the reader thread's next pass, not immediately.
        this.addRemoveRequests.add(new AddRemoveRequest(receiver, true));
    }

    public void remove(QueueReader receiver)
    {
        this.addRemoveRequests.add(new AddRemoveRequest(receiver, false));
    }

    // only accessed by reader thread
    private final List<QueueReader> readers = new ArrayList<>(1024);

    // signal close completed
    private final CountDownLatch closed = new CountDownLatch(1);

    // Set by this.close
    private volatile boolean closeRequested = false;

    public QueueReaderThread(ExceptionListener exceptionListener, Logger logger)
    {
        super("kzmq_receive_" + instanceCounter.incrementAndGet());
        this.exceptionListener = (exceptionListener != null) ? exceptionListener : NO_OP;
        this.logger = logger;
    }

    public void close()
    {
        // If the thread was never started or has already ended, there is nothing to wait for.
        if (!isAlive())
        {
            return;
        }
        this.closeRequested = true;

        try
        {
            this.closed.await(5, TimeUnit.SECONDS);
        }
        catch (java.lang.InterruptedException e)
        {
            // The interrupt is printed and not restored; the finally block still logs if shutdown
            // did not finish.
            e.printStackTrace();
        }
        finally
        {
            if (this.closed.getCount() != 0)
            {
                logger.info("QueueReaderThread failed to shut down in 5 seconds");
            }
        }
    }

    @Override
    public void run()
    {
        // Held until after shutdown, so the listener is called only once the readers are closed
        // and the latch is released.
        JMSException fireInExceptionListener = null;

        while (!closeRequested)
        {
            processAddRemoveRequests();

            // Long.MAX_VALUE means no reader has asked for a timed wait.
            long minimumPendingTimeMillis = Long.MAX_VALUE;
            for (QueueReader reader : readers)
            {
                try
                {
                    long pendingTimeMillis = reader.process();
                    if (pendingTimeMillis == -1L)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("QueueReaderThread: reader.process returned -1 for " + reader);
                        }
                        // Only posts a remove request, so the list being iterated is not changed
                        // during the loop; the reader is dropped at the start of the next pass.
                        remove(reader);
                    }
                    else
                    {
                        minimumPendingTimeMillis = Math.min(minimumPendingTimeMillis, pendingTimeMillis);
                    }
                }
                catch (MQException e)
                {
                    // Other MQ errors are logged and polling continues with the next reader; only
                    // a broken connection stops the thread.
                    if (!MQUtil.connectionBroken(e))
                    {
                        reportException(new KMQJMSException(e));
                    }
                    else
                    {
                        // Ends this pass; the sleep step still runs once before the outer loop
                        // sees the flag.
                        fireInExceptionListener = reportBrokerDownException(e);
                        closeRequested = true;
                        break;
                    }
                }
                catch (JMSException e)
                {
                    reportException(e);
                }
                catch (Throwable e)
                {
                    fireInExceptionListener = reportUnexpectedException(e);
                    closeRequested = true;
                    break;
                }
            }
            try
            {
                 // - >0 (and not MAX_VALUE): sleep until the earliest pending time
                 // - no readers: sleep briefly before checking for add/remove requests
                 // - otherwise: poll again immediately
                if (minimumPendingTimeMillis > 0 && minimumPendingTimeMillis != Long.MAX_VALUE)
                {
                    Thread.sleep(minimumPendingTimeMillis);
                }
                else if (readers.size() == 0)
                {
                    Thread.sleep(10);
                }
            }
            catch (InterruptedException e)
            {
                // do nothing
            }
        }

        // Without this, a reader added just before shutdown would never be asked to close.
        processAddRemoveRequests(); // must be processed before proceeding with closing readers

        // close remaining readers
        for (QueueReader receiver : readers)
        {
            try
            {
                // One more process call after requestClose lets the reader act on the close
                // request.
                receiver.requestClose();
                receiver.process();
            }
            catch (MQException e)
            {
                JMSException je = new KMQJMSException(e);
                reportException(je);
            }
            catch (JMSException e)
            {
                reportException(e);
            }
            catch (Throwable e)
            {
                fireInExceptionListener = reportUnexpectedException(e);
                break;
            }
        }
        this.readers.clear();
        // Released before the listener call, so a waiting close() returns without waiting for the
        // listener, which runs on this thread.
        this.closed.countDown();

        if (fireInExceptionListener !=  null)
        {
            this.exceptionListener.onException(fireInExceptionListener);
        }
    }

    private void processAddRemoveRequests()
    {
        AddRemoveRequest request;
        while ((request = this.addRemoveRequests.poll()) != null)
        {
            if (request.add)
            {
                this.readers.add(request.receiver);
            }
            else
            {
                this.readers.remove(request.receiver);
            }
        }
    }

    JMSException reportUnexpectedException(Throwable e)
    {
        // The returned JMSException carries only this text, not the caught Throwable.
        String message = String.format("Queue reader thread caught unexpected exception \"%s\", IBM MQ connection will be reestablished", e.toString());
        logger.error(message, e);
        return new JMSException(message);
    }

    void reportException(Exception e)
    {
        MQUtil.reportException(logger, String.format("Queue reader thread caught exception \"%s\"", e), e);
    }

    JMSException reportBrokerDownException(MQException e)
    {
        JMSException je = new KMQJMSException(e);
        String message = String.format("Queue reader thread caught exception \"%s\", IBM MQ connection has been lost, reconnection will be attempted",
                je.toString());
        logger.warn(message, je);
        return je;
    }

    /**
     * add true inserts the reader into the list, and false removes it.
     */
    public static class AddRemoveRequest
    {
        final QueueReader receiver;
        final boolean add;

        public AddRemoveRequest(QueueReader receiver, boolean add)
        {
            this.receiver = receiver;
            this.add = add;
        }
    }

}
