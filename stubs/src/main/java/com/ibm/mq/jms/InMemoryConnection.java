/*
 * Each session it creates gets only the queue manager name given here. Unlike a JMS connection of
 * the IBM MQ client, close here neither closes those sessions nor frees anything, and the
 * exception listener is stored but never called.
 */
package com.ibm.mq.jms;

import java.util.Collections;
import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Stand-in for the JMS connection of the IBM MQ client, made by the MQConnectionFactory of stubs/:
 * its sessions browse the in-memory queue manager of that name. Nothing is delivered to
 * connections, so start and stop change nothing, and connection consumers are refused.
 */
class InMemoryConnection implements Connection
{
    static final String PROVIDER_NAME = "IBM MQ in-memory stand-in";

    private final String queueManagerName;
    private String clientID;
    private ExceptionListener exceptionListener;

    InMemoryConnection(String queueManagerName)
    {
        this.queueManagerName = queueManagerName;
    }

    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        return InMemorySession.create(queueManagerName, transacted, acknowledgeMode);
    }

    @Override
    public String getClientID() throws JMSException
    {
        return clientID;
    }

    @Override
    public void setClientID(String clientID) throws JMSException
    {
        // JMS requires an IllegalStateException when a client ID is set a second time or after the
        // connection has been used; this stub just overwrites it.
        this.clientID = clientID;
    }

    @Override
    public ConnectionMetaData getMetaData() throws JMSException
    {
        return new ConnectionMetaData()
        {
            @Override
            public String getJMSVersion()
            {
                return "1.1";
            }

            @Override
            public int getJMSMajorVersion()
            {
                return 1;
            }

            @Override
            public int getJMSMinorVersion()
            {
                return 1;
            }

            @Override
            public String getJMSProviderName()
            {
                return PROVIDER_NAME;
            }

            @Override
            public String getProviderVersion()
            {
                return "1.0";
            }

            @Override
            public int getProviderMajorVersion()
            {
                return 1;
            }

            @Override
            public int getProviderMinorVersion()
            {
                return 0;
            }

            @Override
            public Enumeration getJMSXPropertyNames()
            {
                return Collections.emptyEnumeration();
            }

            @Override
            public String toString()
            {
                return PROVIDER_NAME + " 1.0, JMS 1.1";
            }
        };
    }

    @Override
    public ExceptionListener getExceptionListener() throws JMSException
    {
        return exceptionListener;
    }

    @Override
    public void setExceptionListener(ExceptionListener listener) throws JMSException
    {
        this.exceptionListener = listener;
    }

    @Override
    public void start() throws JMSException
    {
    }

    @Override
    public void stop() throws JMSException
    {
    }

    @Override
    public void close() throws JMSException
    {
    }

    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        throw new JMSException("connection consumers are not supported by the " + PROVIDER_NAME);
    }

    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector,
                                                              ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        throw new JMSException("connection consumers are not supported by the " + PROVIDER_NAME);
    }
}
