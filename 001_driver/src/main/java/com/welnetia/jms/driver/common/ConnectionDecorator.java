/*
 * Implements the JMS Connection interface by forwarding every call, with the same arguments, to
 * one wrapped Connection, returning its result or letting its JMSException propagate. It adds no
 * behaviour of its own, so a subclass can override selected methods and inherit pass-through for
 * the rest.
 */
package com.welnetia.jms.driver.common;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public class ConnectionDecorator implements Connection
{
    /**
     * The delegate that receives every call. It is set once in the constructor and never checked
     * for null, so a null delegate fails only on the first forwarded call, with a
     * NullPointerException.
     */
    private final Connection wrapped;

    public ConnectionDecorator(Connection wrapped) throws JMSException
    {
        this.wrapped = wrapped;
    }

    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // The Session returned is the wrapped connection's own object, not a decorated one, so
        // session-level calls bypass this class.
        return wrapped.createSession(transacted, acknowledgeMode);
    }

    @Override
    public String getClientID() throws JMSException
    {
        return wrapped.getClientID();
    }

    @Override
    public void setClientID(String clientID) throws JMSException
    {
        wrapped.setClientID(clientID);
    }

    @Override
    public ConnectionMetaData getMetaData() throws JMSException
    {
        return wrapped.getMetaData();
    }

    @Override
    public ExceptionListener getExceptionListener() throws JMSException
    {
        return wrapped.getExceptionListener();
    }

    @Override
    public void setExceptionListener(ExceptionListener listener) throws JMSException
    {
        wrapped.setExceptionListener(listener);
    }

    @Override
    public void start() throws JMSException
    {
        // Lifecycle calls go straight through, so starting, stopping or closing the decorator
        // changes the state of the wrapped connection itself.
        wrapped.start();
    }

    @Override
    public void stop() throws JMSException
    {
        wrapped.stop();
    }

    @Override
    public void close() throws JMSException
    {
        wrapped.close();
    }

    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination,
                                                       String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages) throws JMSException
    {
        // Server session pool consumers are created on the wrapped connection, with the selector
        // and maxMessages passed on untouched.
        return wrapped.createConnectionConsumer(destination, messageSelector, sessionPool, maxMessages);
    }

    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
                                                              String subscriptionName,
                                                              String messageSelector,
                                                              ServerSessionPool sessionPool,
                                                              int maxMessages) throws JMSException
    {
        return wrapped.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
    }

}
