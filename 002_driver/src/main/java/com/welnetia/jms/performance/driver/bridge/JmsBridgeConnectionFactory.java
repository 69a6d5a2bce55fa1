/*
 * Connection factory that pairs two underlying factories, so each connection it makes is a left
 * and a right connection joined by JmsBridgeConnection.
 */
package com.welnetia.jms.performance.driver.bridge;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

public class JmsBridgeConnectionFactory implements ConnectionFactory {

    /**
     * The left factory supplies the connection that is consumed from, and the right factory
     * supplies the one that is forwarded to.
     */
    ConnectionFactory left;
    ConnectionFactory right;

    public JmsBridgeConnectionFactory(ConnectionFactory left, ConnectionFactory right) {
        this.left = left;
        this.right = right;
    }

    public Connection createConnection() throws JMSException {
        // The left connection is created first; if the right creation fails, the left one is
        // closed here.
        Connection leftConnection = left.createConnection();
        Connection rightConnection;
        try {
            rightConnection = right.createConnection();
        } catch (JMSException e) {
            leftConnection.close();
            throw e;
        }
        return JmsBridgeConnection.link(leftConnection, rightConnection);
    }

    /**
     * Pairs connections the same way as createConnection(), and sends the one set of credentials
     * to both providers. If the right side fails, the already opened left connection is closed
     * before the exception is rethrown.
     */
    public Connection createConnection(String userName, String password) throws JMSException {
        Connection leftConnection = left.createConnection(userName, password);
        Connection rightConnection;
        try {
            rightConnection = right.createConnection(userName,password);
        } catch (JMSException e) {
            leftConnection.close();
            throw e;
        }
        return JmsBridgeConnection.link(leftConnection, rightConnection);
    }

    /**
     * Static counterpart of the constructor, returned as a plain ConnectionFactory.
     */
    public static ConnectionFactory link (ConnectionFactory leftConnectionFactory, ConnectionFactory rightConnectionFactory) {
        return new JmsBridgeConnectionFactory(leftConnectionFactory, rightConnectionFactory);
    }
}
