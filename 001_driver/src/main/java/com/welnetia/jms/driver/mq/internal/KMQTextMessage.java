/*
 * A text message whose remaining MQ body is decoded to a String once, in the constructor, and
 * cached. getText returns the cache, clearBody drops it and clears the MQ buffer through the
 * parent, and setText always throws.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQMessage;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class KMQTextMessage extends KMQMessage implements TextMessage {

    private String text;

    KMQTextMessage(MQMessage message) throws JMSException {
        super(message);

        try {
            // Reads getDataLength bytes, so the text runs from the current read position to the
            // end of the body. An IOException becomes KMQJMSException and no object is built.
            this.text = message.readStringOfByteLength(message.getDataLength());
        }
        catch (IOException e) {
            throw new KMQJMSException(e);
        }
    }

    @Override
    public void clearBody() throws JMSException{
        if (clearDisabled) {
            return;
        }
        this.text = null;
        super.clearBody();
    }

    @Override
    public String getText() throws JMSException {
        return this.text;
    }

    @Override
    public void setText(String text) throws JMSException {
        throw new UnsupportedOperationException("message is immutable");
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer(super.toString());
        try {
            result.append(String.format("  Message text: \"%s\"\n", getText()));
        } catch (javax.jms.JMSException e) {
            LoggerUtil.getLogger().debug("toString caught exception: ", e);
        }

        return result.toString();
    }
}
