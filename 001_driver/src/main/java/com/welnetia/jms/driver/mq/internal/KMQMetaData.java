/*
 * Wraps the connection metadata of the underlying IBM MQ JMS connection and passes each query
 * through unchanged. Only the provider name and toString differ: they put COMPONENT_NAME in front,
 * joined by " and " and by " and" plus a newline. Example: a wrapped provider name P reads as
 * COMPONENT_NAME + " and P".
 */
package com.welnetia.jms.driver.mq.internal;

import java.util.Enumeration;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

class KMQMetaData implements ConnectionMetaData {
    private static final String COMPONENT_NAME =
        "Welnetia Corporation IBM MQ driver";

    /**
     * Assigned only in the constructor; every method delegates to it.
     */
    private ConnectionMetaData wrapped;

    public KMQMetaData(ConnectionMetaData ibmConnectionMetaData) {
        this.wrapped = ibmConnectionMetaData;
    }

    @Override
    public String  getJMSVersion() throws JMSException {
        return wrapped.getJMSVersion();
    }

    @Override
    public int getJMSMajorVersion() throws JMSException {
        return wrapped.getJMSMajorVersion();
    }

    @Override
    public int getJMSMinorVersion() throws JMSException {
        return wrapped.getJMSMinorVersion();
    }

    @Override
    public String getJMSProviderName() throws JMSException {
        return COMPONENT_NAME + " and " + wrapped.getJMSProviderName();
    }

    @Override
    public String getProviderVersion() throws JMSException {
        return wrapped.getProviderVersion();
    }

    @Override
    public int getProviderMajorVersion() throws JMSException {
        return wrapped.getProviderMajorVersion();
    }

    @Override
    public int getProviderMinorVersion() throws JMSException {
        return wrapped.getProviderMinorVersion();
    }

    @Override
    public Enumeration getJMSXPropertyNames() throws JMSException {
        return wrapped.getJMSXPropertyNames();
    }

    @Override
    public String toString() {
        return COMPONENT_NAME + " and\n" + wrapped.toString();
    }
}
