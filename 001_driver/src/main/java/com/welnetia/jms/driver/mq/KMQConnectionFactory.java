/*
 * Builds a JMS ConnectionFactory on top of an IBM MQ MQConnectionFactory. That factory is either
 * configured here from host, port and channel settings, or looked up by name in a JNDI context.
 * Either way, the MQ factory and the driver configuration are stored together in one
 * Configuration, and every connection created receives that same Configuration.
 */
package com.welnetia.jms.driver.mq;

import com.ibm.mq.jms.MQConnectionFactory;
import com.welnetia.jms.driver.mq.internal.Configuration;
import com.welnetia.jms.driver.mq.internal.KMQConnection;

import java.util.function.Supplier;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.net.ssl.SSLSocketFactory;

public class KMQConnectionFactory implements ConnectionFactory
{
    private final Configuration configuration;

    public KMQConnectionFactory(
        String queueManagerName,
        String serverChannelName,
        String hostname,
        int port,
        String sslCipherSuite,
        SSLSocketFactory sslSocketFactory,
        MQDriverConfiguration driverConfiguration) throws JMSException
    {
        MQConnectionFactory wrapped = new MQConnectionFactory();
        wrapped.setQueueManager(queueManagerName);
        // With a null channel name, the MQ factory keeps whatever channel it has by default.
        if (serverChannelName != null)
        {
            wrapped.setChannel(serverChannelName);
        }
        wrapped.setHostName(hostname);
        wrapped.setPort(port);
        // client transport mode
        wrapped.setTransportType(1);
        // TLS is set up only when a cipher suite is given; otherwise the socket factory argument
        // is ignored.
        if (sslCipherSuite != null)
        {
            wrapped.setSSLSocketFactory(sslSocketFactory);
            wrapped.setSSLCipherSuite(sslCipherSuite);
        }
        this.configuration = new Configuration(wrapped, driverConfiguration);
    }

    public KMQConnectionFactory(
        Context initialContext,
        String connectionFactoryName,
        Supplier<SSLSocketFactory> sslSocketFactorySupplier,
        MQDriverConfiguration driverConfiguration) throws JMSException, NamingException
    {
        // A bound object that is not a JMS ConnectionFactory fails here with a ClassCastException.
        // A null result, or one that is not an MQConnectionFactory, fails the check below with a
        // JMSException.
        javax.jms.ConnectionFactory ibmFactory = (javax.jms.ConnectionFactory) initialContext.lookup(connectionFactoryName);
        if (!(ibmFactory instanceof MQConnectionFactory))
        {
            throw new JMSException("Invalid initial context: connection factory must be an instance of " +
                "com.ibm.mq.jms.MQConnectionFactory or a subclass, but was " + ibmFactory);
        }
        MQConnectionFactory factory = (MQConnectionFactory) ibmFactory;
        if (factory.getSSLCipherSuite() != null)
        {
            // The supplier is called only when the looked-up factory already names a cipher suite,
            // so without TLS it is never invoked.
            factory.setSSLSocketFactory(sslSocketFactorySupplier.get());
        }
        this.configuration = new Configuration(factory, driverConfiguration);
    }

    @Override
    public Connection createConnection() throws JMSException
    {
        // Each call builds a new KMQConnection; no connection is reused between calls.
        return new KMQConnection(configuration);
    }

    @Override
    public Connection createConnection(String userName, String password) throws JMSException
    {
        return new KMQConnection(configuration, userName, password);
    }

    Configuration getConfiguration()
    {
        return configuration;
    }

    public static final int CLIENT_INDIVIDUAL_ACKNOWLEDGE = 101;

}
