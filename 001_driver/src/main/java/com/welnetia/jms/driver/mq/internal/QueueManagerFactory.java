/*
 * Copies the connection settings of an IBM MQ JMS connection factory into one property table at
 * construction. It then opens native MQQueueManager connections from that table and remembers each
 * one, so that disconnect can close every connection it created.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jms.MQConnectionFactory;

import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jms.JMSException;

public class QueueManagerFactory
{
    private final String queueManagerName;
    /**
     * Keys are MQ client property names; the SSL entries that may be null are added only when
     * present, and this one table is used for every connection created.
     */
    private final Hashtable<String, Object> properties = new Hashtable<>();
    /**
     * Concurrent because connections may be created from many threads at once.
     */
    private final Queue<MQQueueManager> queueManagers = new ConcurrentLinkedQueue<>();

    public QueueManagerFactory(MQConnectionFactory ibmConnectionFactory) throws JMSException
    {
        this.queueManagerName = ibmConnectionFactory.getQueueManager();
        this.properties.put("hostname", ibmConnectionFactory.getHostName());
        this.properties.put("port", ibmConnectionFactory.getPort());
        this.properties.put("channel", ibmConnectionFactory.getChannel());
        if (ibmConnectionFactory.getSSLCipherSuite() != null)
        {
            this.properties.put("SSL Cipher Suite", ibmConnectionFactory.getSSLCipherSuite());
        }
        if (ibmConnectionFactory.getSSLPeerName() != null)
        {
            this.properties.put("SSL Peer Name", ibmConnectionFactory.getSSLPeerName());
        }
        if (ibmConnectionFactory.getSSLSocketFactory() != null)
        {
            this.properties.put("SSL Socket Factory", ibmConnectionFactory.getSSLSocketFactory());
        }
        if (ibmConnectionFactory.getSSLCertStoresAsString() != null)
        {
            this.properties.put("SSL CertStores", ibmConnectionFactory.getSSLCertStoresAsString());
        }
        this.properties.put("SSL Fips Required", ibmConnectionFactory.getSSLFipsRequired());
        this.properties.put("KeyResetCount", ibmConnectionFactory.getSSLResetCount());
    }

    // Must be thread safe
    public MQQueueManager createQueueManager() throws MQException
    {
        // Each call opens a new connection; if it fails, the MQException propagates and nothing is
        // recorded.
        MQQueueManager result = new MQQueueManager(queueManagerName, properties);
        queueManagers.add(result);
        return result;
    }

    public void disconnect() throws JMSException
    {
        MQException exception = null;
        // Every recorded connection is tried even after a failure: the first MQException is kept
        // and later ones are added to it as suppressed.
        for (MQQueueManager manager : queueManagers)
        {
            try
            {
                manager.disconnect();
            }
            catch (MQException e)
            {
                if (exception == null)
                {
                    exception = e;
                }
                else
                {
                    exception.addSuppressed(e);
                }
            }
        }
        if (exception != null)
        {
            // The collected MQException is attached as suppressed, not as the cause.
            JMSException e = new JMSException("Disconnecting from one or more queue managers failed with MQExceptions");
            e.addSuppressed(exception);
            throw e;
        }
    }

    Hashtable<String, Object> getProperties()
    {
        return properties;
    }
}
