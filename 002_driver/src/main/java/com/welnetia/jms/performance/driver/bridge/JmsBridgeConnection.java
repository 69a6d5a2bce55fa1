/*
 * Wraps a pair of JMS connections behind a single Connection: a left one that consumers read from
 * and a right one that forwarded messages go out on. Sessions created through it pair a left and a
 * right session using JmsBridgeSession. The lifecycle calls start, stop and close reach both
 * sides, left first. Client ID, metadata, exception listener and connection consumers go only to
 * the left connection. The static connectionBridgeMap holds each linked pair from link until
 * close.
 */
package com.welnetia.jms.performance.driver.bridge;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public class JmsBridgeConnection implements Connection {

    /**
     * Static, unsynchronized map of every open linked left connection to its right partner; entries
     * are added on each link and removed on close.
     */
    static Map<Connection,Connection> connectionBridgeMap = new HashMap<Connection, Connection>();

    private Connection left;
    private Connection right;

    /**
     * Records the pair in connectionBridgeMap before wrapping, until the connection is closed.
     */
    public static Connection link(Connection left, Connection right) {
        // The map is keyed by the left connection, so linking the same left connection twice
        // replaces its earlier right partner.
        connectionBridgeMap.put(left, right);
        return new JmsBridgeConnection(left,right);
    }

    private JmsBridgeConnection(Connection left, Connection right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Opens a left and then a right session with the same transaction and acknowledge settings,
     * then pairs them. Building the pair also creates the forwarding producer on the right
     * session.
     */
    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        Session fromSession = left.createSession(transacted, acknowledgeMode);
        Session toSession = right.createSession(transacted, acknowledgeMode);
        return JmsBridgeSession.link(fromSession, toSession);
    }

    @Override
    public void start() throws JMSException {
        left.start();
        right.start();
    }

    @Override
    public void stop() throws JMSException {
        left.stop();
        right.stop();
    }

    /**
     * The map entry is dropped before either close, so it is gone even if left.close throws. In
     * that case right.close is not reached.
     */
    @Override
    public void close() throws JMSException {
        connectionBridgeMap.remove(left);
        left.close();
        right.close();
    }

    @Override
    public String getClientID() throws JMSException {
        return left.getClientID();
    }

    @Override
    public void setClientID(String clientID) throws JMSException {
        left.setClientID(clientID);
    }

    @Override
    public ConnectionMetaData getMetaData() throws JMSException {
        return left.getMetaData();
    }

    @Override
    public ExceptionListener getExceptionListener() throws JMSException {
        return left.getExceptionListener();
    }

    @Override
    public void setExceptionListener(ExceptionListener listener) throws JMSException {
        left.setExceptionListener(listener);
    }

    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return left.createConnectionConsumer(destination, messageSelector,sessionPool,maxMessages);
    }

    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return left.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
    }
}
