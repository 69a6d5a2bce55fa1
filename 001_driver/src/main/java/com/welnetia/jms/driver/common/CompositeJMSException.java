/*
 * Gathers several exceptions into one JMSException. The first exception added becomes the cause,
 * every exception is kept as suppressed, and the message lists them all.
 */
package com.welnetia.jms.driver.common;

import java.util.Arrays;

import javax.jms.JMSException;

public class CompositeJMSException
    extends JMSException
{
    public static CompositeJMSException add(Exception  newException,
                                            CompositeJMSException existing,
                                            String description)
    {
        // A null existing value starts a new composite whose message names the description.
        // Otherwise the same instance is extended, so callers keep the returned value.
        CompositeJMSException  result = existing != null ? existing : new CompositeJMSException("One or more exceptions were caught during " + description);
        result.add(newException);
        return result;
    }

    private CompositeJMSException(String reason)
    {
        super(reason);
    }

    public String getMessage()
    {
        return String.format("%s: %s", super.getMessage(), Arrays.toString(getSuppressed()));
    }

    public void add(Exception  e)
    {
        if (getCause() == null)  this.initCause(e);
        this.addSuppressed(e);
    }
}
