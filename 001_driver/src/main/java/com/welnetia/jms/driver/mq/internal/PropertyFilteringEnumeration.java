/*
 * Enumerates property names while skipping four fixed names. A one-element lookahead lets
 * hasMoreElements be called repeatedly without consuming anything.
 */
package com.welnetia.jms.driver.mq.internal;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class PropertyFilteringEnumeration implements Enumeration<String> {

    private final Enumeration<?> properties;
    private String nextElement = null;

    public PropertyFilteringEnumeration(Enumeration<?> properties) {
        this.properties = properties;
    }

    @Override
    public boolean hasMoreElements() {
        if (nextElement != null) {
            return true;
        }
        while (properties.hasMoreElements()) {
            // Each underlying element is cast to String, so a non-String element throws
            // ClassCastException.
            String next = (String) properties.nextElement();
            if (!exclude(next)) {
                nextElement = next;
                return true;
            }
        }
        return false;
    }

    @Override
    public String nextElement() {
        // Returns and clears the buffered lookahead name, and throws NoSuchElementException once
        // the source has no names left that are not excluded.
        if (hasMoreElements()) {
            String result = nextElement;
            nextElement = null;
            return result;
        }
        throw new NoSuchElementException();
    }

    private boolean exclude(String propertyName) {
        return propertyName.equals("JMSTimestamp")
                || propertyName.equals("JMSDestination")
                || propertyName.equals("JMSDeliveryMode")
                || propertyName.equals("mcd.Msd")
                ;
    }

}
