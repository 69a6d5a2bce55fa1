/*
 * Builds JMS message consumers over IBM MQ for a session that is never transacted and acknowledges
 * each message on its own. The constructor opens one receive queue manager and starts a pool of
 * worker threads. The workers share one bounded request queue, sized as commandQueueSize times the
 * worker count. createConsumer picks one of three kinds of reader: the temporary queue's own
 * receiver, a plain QueueConsumerImpl, or a QueueSegmentConsumer on a SegmentedQueueReader shared
 * per base queue name when a selector is given. Readers are handed to a single QueueReaderThread,
 * which is started the first time a consumer is created. close asks the workers to stop and then
 * closes the reader thread.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.MQQueue;
import com.welnetia.jms.driver.common.MessageSelectorUtil;
import com.welnetia.jms.driver.common.SessionAdapter;
import com.welnetia.jms.driver.mq.KMQConnectionFactory;
import com.welnetia.jms.driver.mq.MQDriverConfiguration;
import com.welnetia.jms.driver.mq.QueueConfiguration;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.agrona.concurrent.ManyToManyConcurrentArrayQueue;

public class QueueConsumerSession extends SessionAdapter
{
    /**
     * Read once per session from the system properties; used only as a per-worker multiplier for
     * the shared request queue's capacity.
     */
    private final int commandQueueSize = InternalSystemProperty.COMMAND_QUEUE_SIZE.getIntProperty(System.getProperties());

    private final QueueManagerFactory qmFactory;
    /**
     * A thread-local supplier, so each thread that calls get receives its own queue manager,
     * created on first use through qmFactory, which also records it for later disconnect.
     */
    MQQueueManagerSupplier qmSupplier = new ThreadLocalMQQueueManagerSupplier()
    {
        @Override
        protected MQQueueManager initialValue() throws MQException
        {
            return qmFactory.createQueueManager();
        }
    };

    /**
     * One connection opened in the constructor and passed to every receiver and reader this
     * session creates, kept apart from the per-thread connections that qmSupplier hands out.
     */
    private final MQQueueManager receiveQueueManager;

    private final Session jmsBrowseSession;
    private final QueueReaderThread readerThread;

    private final KMQConnection connection;

    /**
     * Keyed by base queue name, so all selector consumers on the same queue share one segmented
     * reader, whatever their routing value.
     */
    private final Map<String, SegmentedQueueReader> routingReadersByQueueName = new ConcurrentHashMap<>();

    private final Queue<WorkerRequest> workerRequests;
    private final WorkerThread[] workerThreads;

    public QueueConsumerSession(QueueManagerFactory qmFactory, Session jmsBrowseSession, KMQConnection connection) throws JMSException
    {
        this.qmFactory = qmFactory;
        try
        {
            this.receiveQueueManager = qmFactory.createQueueManager();
        }
        catch (MQException e)
        {
            // Wraps the MQ failure so the constructor only ever reports JMSException; no worker
            // has been started at this point.
            throw new KMQJMSException(e);
        }
        this.jmsBrowseSession = jmsBrowseSession;
        this.readerThread = new QueueReaderThread(connection.getExceptionListener(), LoggerUtil.getLogger());
        this.connection = connection;

        int workerCount = connection.getConfiguration().getDriverConfiguration().getQueueSessionWorkerCount();
        // Capacity grows with the worker count; for example, a command queue size of 1000 and 4
        // workers give 4000 slots shared by all workers and every consumer that enqueues requests.
        this.workerRequests = new ManyToManyConcurrentArrayQueue<>(commandQueueSize * workerCount);
        this.workerThreads = new WorkerThread[workerCount];
        // The supplier calls qmSupplier.get() each time it is invoked, so each processor is bound
        // to the queue manager of the thread that builds it.
        WorkerRequestProcessorSupplier processorSupplier = () -> new WorkerRequestProcessorImpl(qmSupplier.get());
        for (int i=0; i < workerCount; i++)
        {
            workerThreads[i] = new WorkerThread(processorSupplier, workerRequests, connection.getExceptionListener(), LoggerUtil.getLogger());
            // Workers are running from construction onward, before any consumer exists.
            workerThreads[i].start();
        }
    }

    @Override
    public boolean getTransacted() throws JMSException
    {
        return false;
    }

    @Override
    public int getAcknowledgeMode() throws JMSException
    {
        return KMQConnectionFactory.CLIENT_INDIVIDUAL_ACKNOWLEDGE;
    }

    @Override
    public void close() throws JMSException
    {
        // Workers are only asked to close and are not awaited; the reader thread's close then
        // waits up to 5 seconds for its own shutdown.
        for (WorkerThread worker : workerThreads)
        {
            worker.requestClose();
        }
        readerThread.close();
    }

    @Override
    public MessageConsumer createConsumer(Destination destination) throws JMSException
    {
        return createConsumer(destination, null, false);
    }

    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException
    {
        return createConsumer(destination, messageSelector, false);
    }

    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException
    {
        // Rejected before any destination handling, so no reader is created for a noLocal request.
        if (noLocal)
        {
            throw new JMSException("createConsumer with noLocal=true is not supported");
        }
        MessageConsumer result;

        // A temporary queue already owns its receiver, which is opened and registered here;
        // selectors are refused for it.
        if (destination instanceof KMQTemporaryQueue)
        {
            if (messageSelector != null)
            {
                throw new JMSException("message selectors are not supported");
            }
            QueueConsumerImpl receiver = ((KMQTemporaryQueue) destination).openReceiver();
            readerThread.add(receiver);
            result = receiver;
        }
        else
        {
            MQQueue ibmQueue = canonicalizeQueue(destination);

            MQDriverConfiguration driverConfiguration = connection.getConfiguration().getDriverConfiguration();

            // Without a selector, each consumer gets its own reader registered with the reader
            // thread.
            if (messageSelector == null)
            {
                QueueConsumerImpl receiver = new QueueConsumerImpl(qmSupplier, receiveQueueManager, jmsBrowseSession, ibmQueue, connection.getConfiguration(), workerRequests, readerThread);
                readerThread.add(receiver);
                result = receiver;
            }
            else
            {
                // Selectors are accepted only when the queue's configuration names a routing
                // property; the selector must reduce to one value of that property, which becomes
                // this consumer's route.
                String queueName = ibmQueue.getBaseQueueName();
                QueueConfiguration queueConfiguration = driverConfiguration.get(queueName);
                String routingProperty = queueConfiguration.getRoutingPropertyName();
                if (routingProperty == null)
                {
                    throw new JMSException("message selectors are not supported");
                }

                String routingPropertyValue = MessageSelectorUtil.assertAndGetSinglePropertyValue(messageSelector, routingProperty);

                SegmentedQueueReader segmented = getOrCreateSegmentedQueueReader(ibmQueue, routingProperty);
                // The segment consumer itself is not added to the reader thread; only the shared
                // segmented reader is.
                result = new QueueSegmentConsumer(segmented, routingPropertyValue, queueConfiguration.getDistribution());
            }
        }
        // Locking on readerThread lets only one caller at a time test and start the thread, so
        // concurrent consumer creation cannot call start twice.
        synchronized (readerThread)
        {
            if (!readerThread.isAlive())
            {
                readerThread.start();
            }
        }
        return result;
    }

    @Override
    public javax.jms.Queue createQueue(String queueName) throws JMSException
    {
        return new MQQueue(queueName);
    }

    @Override
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        // The receiver is built before the queue object and bound to it; the connection registers
        // the queue and receives a callback to remove it again.
        TempQueueConsumer receiver = new TempQueueConsumer(qmSupplier, receiveQueueManager, jmsBrowseSession, connection.getConfiguration(), workerRequests, readerThread);
        KMQTemporaryQueue result = new KMQTemporaryQueue(receiver, connection::removeTemporaryQueue);
        connection.addTemporaryQueue(result);
        return result;
    }

    /**
     * Non-queue destinations are rejected. An MQQueue is returned as given, and any other Queue is
     * rebuilt from its name.
     */
    private static final MQQueue canonicalizeQueue(Destination destination) throws JMSException
    {
        if (!(destination instanceof javax.jms.Queue))
        {
            throw new JMSException("Operation not supported");
        }
        javax.jms.Queue queue = (javax.jms.Queue) destination;
        if (destination instanceof MQQueue)
        {
            return (MQQueue) destination;
        }
        String queueName = queue.getQueueName();
        return new MQQueue(queueName);
    }

    /**
     * Check, build, then putIfAbsent. When another caller has already stored a reader, the newly
     * built one has already been queued to the reader thread, so it is asked to close there and
     * the stored one is returned, giving both callers the same instance.
     */
    private SegmentedQueueReader getOrCreateSegmentedQueueReader(MQQueue ibmQueue, String routingProperty) throws JMSException
    {
        String queueName = ibmQueue.getBaseQueueName();
        SegmentedQueueReader result = routingReadersByQueueName.get(queueName);
        if (result == null)
        {
                result = new SegmentedQueueReader(qmSupplier, receiveQueueManager, jmsBrowseSession, ibmQueue, routingProperty, connection.getConfiguration(), workerRequests);
                SegmentedQueueReader previous = routingReadersByQueueName.putIfAbsent(queueName, result);
                readerThread.add(result);
                if (previous != null)
                {
                    result.requestClose();
                    result = previous;
                }
        }
        return result;
    }
}
