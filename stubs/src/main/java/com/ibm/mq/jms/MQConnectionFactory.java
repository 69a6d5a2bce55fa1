/*
 * Stores the client settings, but createConnection uses only the queue manager name. The SSL peer
 * name, cert stores, FIPS flag, reset count and temporary queue settings always give fixed values
 * and have no setters.
 */
package com.ibm.mq.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the IBM MQ JMS connection factory of stubs/: it holds the client settings, and its
 * connections reach the in-memory queue manager of that name. Credentials are not checked.
 */
public class MQConnectionFactory implements ConnectionFactory
{
    private String queueManager;
    private String channel = "SYSTEM.DEF.SVRCONN";
    private String hostName = "localhost";
    private int port = 1414;
    private int transportType;
    private SSLSocketFactory sslSocketFactory;
    private String sslCipherSuite;

    @Override
    public Connection createConnection() throws JMSException
    {
        return new InMemoryConnection(queueManager);
    }

    @Override
    public Connection createConnection(String userName, String password) throws JMSException
    {
        return createConnection();
    }

    public void setQueueManager(String queueManager) throws JMSException
    {
        this.queueManager = queueManager;
    }

    public String getQueueManager()
    {
        return queueManager;
    }

    public void setChannel(String channel) throws JMSException
    {
        this.channel = channel;
    }

    public String getChannel()
    {
        return channel;
    }

    public void setHostName(String hostName) throws JMSException
    {
        this.hostName = hostName;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setPort(int port) throws JMSException
    {
        this.port = port;
    }

    public int getPort()
    {
        return port;
    }

    public void setTransportType(int transportType) throws JMSException
    {
        this.transportType = transportType;
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) throws JMSException
    {
        this.sslSocketFactory = sslSocketFactory;
    }

    public SSLSocketFactory getSSLSocketFactory()
    {
        return sslSocketFactory;
    }

    public void setSSLCipherSuite(String sslCipherSuite) throws JMSException
    {
        this.sslCipherSuite = sslCipherSuite;
    }

    public String getSSLCipherSuite()
    {
        return sslCipherSuite;
    }

    public String getSSLPeerName()
    {
        return null;
    }

    public String getSSLCertStoresAsString()
    {
        return null;
    }

    public boolean getSSLFipsRequired()
    {
        return false;
    }

    public int getSSLResetCount()
    {
        return 0;
    }

    public String getTemporaryModel()
    {
        return "SYSTEM.DEFAULT.MODEL.QUEUE";
    }

    public String getTempQPrefix()
    {
        return "AMQ.";
    }
}
