/*
 * Adapts a received IBM MQ MQMessage to the read-only javax.jms.Message interface. The static
 * create picks the wrapper class from the mcd.Msd property and falls back to the MQMD format field
 * when that property is absent or unknown. Each getter then reads either an MQ property (jms.*,
 * mcd.*, mqps.*) or an MQMD field of the wrapped message. Typed property getters first ask MQ for
 * the exact type and, on a type error, fetch the raw object and convert it. Every setter throws
 * except setJMSRedelivered, whose flag is held locally and ORed with the backout count.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.jms.MQQueue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.agrona.BitUtil;
import org.welnetia.gateway.util.Utils;

public class KMQMessage implements Message {

    /**
     * Text of the UnsupportedOperationException thrown by every setter except setJMSRedelivered;
     * it is protected so subclasses can reuse it.
     */
    protected static final String IMMUTABLE = "message is immutable";

    /**
     * Twenty-four zero bytes. getJMSCorrelationID compares the MQMD correlation id with this by
     * content and reports no id when they match.
     */
    private static final byte[] UNSET_CORRELATION_ID = new byte[24];

    /**
     * The wrapped MQ message that every getter reads. KMQTextMessage reads its body from it in the
     * constructor, and clearBody clears it.
     */
    protected final MQMessage message;
    /**
     * Set only by setJMSRedelivered; getJMSRedelivered ORs it with the MQMD backout count.
     */
    private boolean redelivered;
    /**
     * Becomes true through disableClear. While it is true, clearBody and clearProperties, both
     * here and in KMQTextMessage, return at once.
     */
    protected boolean clearDisabled = false;

    // Indicates JMS message type (type property from mcd.Msd)
    private final static String MQ_JMS_MESSAGE_TYPE_HEADER_NAME = "mcd.Msd";

    /**
     * Protected because instances come from create, which chooses the subclass.
     */
    protected KMQMessage(MQMessage mqMessage) {
        this.message = mqMessage;
    }

    /**
     * Chooses the wrapper in two steps: first by mcd.Msd, then, if that is absent or unrecognized,
     * by MQMessage.format. queueName appears only in log and error text. Example: mcd.Msd
     * "jms_text" gives KMQTextMessage whatever the format is; no mcd.Msd and format MQFMT_NONE
     * gives KMQBytesMessage.
     */
    public static KMQMessage create(MQMessage message, String queueName) throws javax.jms.JMSException {
        KMQMessage result = null;
        // Uses the static getStringProperty because no instance exists yet. An absent property
        // comes back as null, not as an exception.
        String jmsMessageType = getStringProperty(message, MQ_JMS_MESSAGE_TYPE_HEADER_NAME);
        if (jmsMessageType != null) {
            switch (jmsMessageType) {
                case "jms_text":
                    result = new KMQTextMessage(message);
                    break;

                case "jms_none":
                    result = new KMQMessage(message);
                    break;

                case "jms_map":
                    // Map, object and stream bodies are rejected with a JMSException that carries
                    // the lowercased hex message id and the queue name, so create never returns
                    // those kinds.
                    throw new JMSException(String.format("JMS MapMessage is not supported, cannot process message with id %s from queue %s", BitUtil.toHex(message.messageId).toLowerCase(), queueName));

                case "jms_bytes":
                    result = new KMQBytesMessage(message);
                    break;

                case "jms_object":
                    throw new JMSException(String.format("JMS ObjectMessage is not supported, cannot process message with id %s from queue %s", BitUtil.toHex(message.messageId).toLowerCase(), queueName));

                case "jms_stream":
                    throw new JMSException(String.format("JMS StreamMessage is not supported, cannot process message with id %s from queue %s", BitUtil.toHex(message.messageId).toLowerCase(), queueName));

                // An unknown mcd.Msd value leaves result null so the format switch below decides.
                // Only a debug line records it.
                default:
                    if (LoggerUtil.getLogger().isDebugEnabled()) {
                        LoggerUtil.getLogger().debug(String.format("mcd.Msd value \"%s\" was not recognized for message with id %s from queue %s, using MQMessage.format \"%s\" instead",
                            jmsMessageType, BitUtil.toHex(message.messageId).toLowerCase(), queueName, message.format));
                    }
                    break;
            }
        }
        // Reached when mcd.Msd is absent or its value matched none of the accepted cases.
        if (result == null) {
            // An all-blank format, MQFMT_NONE, is read as bytes.
            switch (message.format) {
                case MQConstants.MQFMT_STRING:
                    result = new KMQTextMessage(message);
                    break;

                case MQConstants.MQFMT_NONE:
                    result = new KMQBytesMessage(message);
                    break;

                // Any other format yields a plain KMQMessage with no body accessor. The warning
                // embeds toString, which includes the body as hex.
                default:
                    result = new KMQMessage(message);
                    if (LoggerUtil.getLogger().isWarnEnabled()) {
                        LoggerUtil.getLogger().warn(String.format("JMS type (mcd.Msd) property %s missing or unrecognized and Message.format value \"%s\" not recognized, for message with id %s from queue %s, treating as untyped message: \n%s",
                            jmsMessageType, message.format, BitUtil.toHex(message.messageId).toLowerCase(), queueName, result));
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public void acknowledge() throws javax.jms.JMSException {
        // Acknowledgement is handled by the consumer, so this method always throws.
        throw new javax.jms.JMSException("acknowledge not supported, use"
                + " QueueConsumer.acknowledge instead");
    }

    @Override
    public void clearBody() throws JMSException {
        if (clearDisabled) {
            return;
        }
        try {
            // An IOException from MQMessage.clearMessage is rethrown as a JMSException with the
            // cause linked.
            this.message.clearMessage();
        } catch (IOException e) {
            final JMSException je = new JMSException("Unable to clear message body");
            je.setLinkedException(e);
            throw je;
        }
    }

    @Override
    public void clearProperties() throws JMSException {
        // Whether or not the flag is set, no property is removed; properties stay as received.
        if (clearDisabled) {
            return;
        }
        // Not supported.
    }

    @Override
    public boolean getBooleanProperty(String name) throws JMSException {
        // The fallback covers only String values, parsed by Boolean.parseBoolean. "TRUE" gives
        // true, while "yes" or "1" gives false. Any other stored type, or any other MQ reason
        // code, surfaces as KMQJMSException.
        try {
            return this.message.getBooleanProperty(name);
        } catch (MQException e) {
            // MQRC_PROPERTY_TYPE_ERROR means the property exists but with another type; only then
            // is conversion attempted.
            if (e.getReason() == MQConstants.MQRC_PROPERTY_TYPE_ERROR) {
                Object result = getObjectProperty(name);
                if (result instanceof String) {
                    return Boolean.parseBoolean((String) result);
                }
            }
            throw new KMQJMSException(e);
        }
    }

    @Override
    public byte getByteProperty(String name) throws JMSException {
        try {
            // Short, Integer and Long narrow through byteValue, which keeps the low 8 bits, so an
            // Integer 300 reads as 44. A String must parse as a byte, or Byte.parseByte throws an
            // unchecked NumberFormatException.
            return this.message.getByteProperty(name);
        } catch (MQException e) {
            if (e.getReason() == MQConstants.MQRC_PROPERTY_TYPE_ERROR) {
                Object result = getObjectProperty(name);
                if (result instanceof String) {
                    return Byte.parseByte((String) result);
                } else if (result instanceof Short) {
                    return ((Short) result).byteValue();
                } else if (result instanceof Integer) {
                    return ((Integer) result).byteValue();
                } else if (result instanceof Long) {
                    return ((Long) result).byteValue();
                }
            }
            throw new KMQJMSException(e);
        }
    }

    @Override
    public double getDoubleProperty(String name) throws JMSException {
        try {
            // The fallback accepts only String or Float, so integer-typed properties still end in
            // KMQJMSException.
            return this.message.getDoubleProperty(name);
        } catch (MQException e) {
            if (e.getReason() == MQConstants.MQRC_PROPERTY_TYPE_ERROR) {
                Object result = getObjectProperty(name);
                if (result instanceof String) {
                    return Double.parseDouble((String) result);
                } else if (result instanceof Float) {
                    return ((Float) result).doubleValue();
                }
            }
            throw new KMQJMSException(e);
        }
    }

    @Override
    public float getFloatProperty(String name) throws JMSException {
        try {
            return this.message.getFloatProperty(name);
        } catch (MQException e) {
            if (e.getReason() == MQConstants.MQRC_PROPERTY_TYPE_ERROR) {
                // Convert a double to a float ourselves.
                Object result = getObjectProperty(name);
                // A stored Double narrows through floatValue and can lose precision.
                if (result instanceof String) {
                    return Float.parseFloat((String) result);
                } else if (result instanceof Double) {
                    return ((Double) result).floatValue();
                }
            }
            throw new KMQJMSException(e);
        }
    }

    @Override
    public int getIntProperty(String name) throws JMSException {
        try {
            // Byte and Short widen without loss. Long narrows to its low 32 bits, so 4294967297
            // reads as 1. Strings go through Integer.parseInt.
            return this.message.getIntProperty(name);
        } catch (MQException e) {
            if (e.getReason() == MQConstants.MQRC_PROPERTY_TYPE_ERROR) {
                Object result = getObjectProperty(name);
                if (result instanceof String) {
                    return Integer.parseInt((String) result);
                } else if (result instanceof Byte) {
                    return ((Byte) result).intValue();
                } else if (result instanceof Short) {
                    return ((Short) result).intValue();
                } else if (result instanceof Long) {
                    return ((Long) result).intValue();
                }
            }
            throw new KMQJMSException(e);
        }
    }

    @Override
    public String getJMSCorrelationID() throws JMSException {
        // A jms.Cid property, when present, is returned unchanged. Otherwise the MQMD correlation
        // id becomes "ID:" plus its hex with no case change. An unset id gives null.
        String result = getStringProperty("jms.Cid");
        if (result == null) {
            // detect whether correl Id is unset / all zeroes
            byte[] correlId = getJMSCorrelationIDAsBytes();
            if (!Arrays.equals(UNSET_CORRELATION_ID, correlId)) {
                result = "ID:" + BitUtil.toHex(correlId);
            }
        }
        return result;
    }

    @Override
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        return this.message.correlationId;
    }

    @Override
    public int getJMSDeliveryMode() throws JMSException {
        // A jms.Dlv property wins and is parsed as an int. Without it, MQPER_PERSISTENT in the
        // MQMD maps to DeliveryMode.PERSISTENT (2) and every other value maps to NON_PERSISTENT
        // (1).
        String jmsDlv = getStringProperty("jms.Dlv");
        return jmsDlv != null ? Integer.parseInt(jmsDlv) : this.message.persistence == MQConstants.MQPER_PERSISTENT ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;
    }

    @Override
    public Destination getJMSDestination() throws JMSException {
        // The name comes from getDestinationName (jms.Dst, then mqps.Top), and each call builds a
        // new MQQueue.
        return new MQQueue(getDestinationName());
    }

    @Override
    public long getJMSExpiration() throws JMSException {
        // jms.Exp may arrive as a Long, or as another value that is cast to String and parsed.
        // When it is absent the result is 0, which JMS treats as no expiration.
        Object expiration = getObjectProperty("jms.Exp");
        return expiration != null
            ? (expiration instanceof Long
                ? ((Long) expiration).longValue()
                : Long.parseLong((String)expiration))
            : 0;
    }

    public byte[] getJMSMessageIDAsBytes() throws JMSException {
        return this.message.messageId;
    }

    @Override
    public String getJMSMessageID() throws JMSException {
        // Prefixes "ID:" to the lowercased hex of the MQMD message id. Example: bytes 0x0A 0xFF
        // give "ID:0aff".
        return "ID:" + BitUtil.toHex(this.message.messageId).toLowerCase();
    }

    @Override
    public int getJMSPriority() throws JMSException {
        return this.message.priority;
    }

    @Override
    public boolean getJMSRedelivered() throws JMSException {
        // True if MQ has backed the message out at least once, or if setJMSRedelivered(true) was
        // called on this wrapper.
        return this.message.backoutCount > 0 || this.redelivered;
    }

    @Override
    public Destination getJMSReplyTo() throws JMSException {
        // A jms.Rto value is used as a full queue name. Otherwise the blank-padded MQMD reply
        // fields are trimmed: a blank queue name means no reply-to, and a blank queue manager
        // gives a queue-only MQQueue. Example: "REPLY.Q" padded with spaces and an all-blank
        // manager give new MQQueue("REPLY.Q").
        String name = getStringProperty("jms.Rto");
        if (name != null) {
            return new MQQueue(name);
        } else {
            name = canonicalizeFixedLengthString(this.message.replyToQueueName);
            String qm = canonicalizeFixedLengthString(this.message.replyToQueueManagerName);
            return (name == null)
                    ? null
                    : (qm == null ? new MQQueue(name) : new MQQueue(qm, name));
        }
    }

    @Override
    public long getJMSTimestamp() throws JMSException {
        return getJMSTimestamp(this.message);
    }

    @Override
    public String getJMSType() throws JMSException {
        // Returns the first non-null of mcd.Type, mcd.Set and mcd.Fmt, or null when none of the
        // three is set.
        String type = getStringProperty("mcd.Type");
        if (type == null) {
            type = getStringProperty("mcd.Set");
        }
        if (type == null) {
            type = getStringProperty("mcd.Fmt");
        }
        return type;
    }

    @Override
    public long getLongProperty(String name) throws JMSException {
        try {
            // Byte, Short and Integer widen to long without loss; Strings go through
            // Long.parseLong.
            return this.message.getLongProperty(name);
        } catch (MQException e) {
            if (e.getReason() == MQConstants.MQRC_PROPERTY_TYPE_ERROR) {
                Object result = getObjectProperty(name);
                if (result instanceof String) {
                    return Long.parseLong((String) result);
                } else if (result instanceof Byte) {
                    return ((Byte) result).longValue();
                } else if (result instanceof Short) {
                    return ((Short) result).longValue();
                } else if (result instanceof Integer) {
                    return ((Integer) result).longValue();
                }
            }
            throw new KMQJMSException(e);
        }
    }

    @Override
    public Object getObjectProperty(String name) throws JMSException {
        return getObjectProperty(this.message, name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Enumeration getPropertyNames() throws JMSException {
        try {
            // The MQ wildcard "%" selects every property name. The result is wrapped in
            // PropertyFilteringEnumeration before it reaches the caller.
            return new PropertyFilteringEnumeration(this.message.getPropertyNames("%"));
        } catch (MQException e) {
            throw new KMQJMSException(e);
        }
    }

    @Override
    public short getShortProperty(String name) throws JMSException {
        try {
            // Integer and Long narrow to their low 16 bits, so a Long 70000 reads as 4464. Byte
            // widens, and Strings go through Short.parseShort.
            return this.message.getShortProperty(name);
        } catch (MQException e) {
            if (e.getReason() == MQConstants.MQRC_PROPERTY_TYPE_ERROR) {
                Object result = getObjectProperty(name);
                if (result instanceof String) {
                    return Short.parseShort((String) result);
                } else if (result instanceof Byte) {
                    return ((Byte) result).shortValue();
                } else if (result instanceof Integer) {
                    return ((Integer) result).shortValue();
                } else if (result instanceof Long) {
                    return ((Long) result).shortValue();
                }
            }
            throw new KMQJMSException(e);
        }
    }

    @Override
    public String getStringProperty(String name) throws JMSException {
        return getStringProperty(this.message, name);
    }

    @Override
    public boolean propertyExists(String name) throws JMSException {
        // Depends on the private getObjectProperty mapping MQRC_PROPERTY_NOT_AVAILABLE to null.
        // Any other MQ failure propagates as KMQJMSException rather than returning false.
        return getObjectProperty(name) != null;
    }

    @Override
    public void setBooleanProperty(final String name, final boolean value) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setByteProperty(final String name, final byte value) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setDoubleProperty(final String name, final double value) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setFloatProperty(final String name, final float value) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setIntProperty(final String name, final int value) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setJMSCorrelationID(final String correlationId) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setJMSCorrelationIDAsBytes(final byte[] correlationId) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setJMSDeliveryMode(final int mode) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setJMSDestination(final Destination destination) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setJMSExpiration(final long expiration) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setJMSMessageID(final String id) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setJMSPriority(final int priority) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setJMSRedelivered(final boolean value) throws JMSException {
        // The only setter that works. The flag lives in this wrapper and is never written back to
        // the MQ message.
        this.redelivered = value;
    }

    @Override
    public void setJMSReplyTo(final Destination replyTo) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setJMSTimestamp(final long timestamp) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setJMSType(final String type) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setLongProperty(final String name, final long value) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setObjectProperty(final String name, final Object value) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setShortProperty(final String name, final short value) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public void setStringProperty(final String name, final String value) throws JMSException {
        throw new UnsupportedOperationException(IMMUTABLE);
    }

    @Override
    public String toString() {
        // Builds a multi-line dump for logs. Once a getter throws, the catch ends the dump, so the
        // fields after it are left out.
        StringBuffer result = new StringBuffer();
        try {
            result.append(String.format("  MessageID: %s\n", getJMSMessageID()));
            result.append(String.format("  Destination name: %s\n", getDestinationName()));
            result.append(String.format("  JMSTimestamp: %s\n", getJMSTimestamp()));
            result.append(String.format("  JMSCorrelationID: %s\n", getJMSCorrelationID()));
            result.append(String.format("  JMSDeliveryMode: %s\n", getJMSDeliveryMode()));
            result.append(String.format("  JMSExpiration: %s\n", getJMSExpiration()));
            result.append(String.format("  JMSPriority: %s\n", getJMSPriority()));
            result.append(String.format("  PropertyNames: %s\n", getPropertyNames()));

            result.append(String.format("  MQMessage.format: %s", message.format));
            result.append(String.format("  Data length: %d", message.getDataLength()));
            result.append(String.format("  Data offset: %d", message.getDataOffset()));
            result.append(String.format("  Total message length: %d", message.getTotalMessageLength()));
            // Copies getDataLength bytes through readFully and prints them as hex.
            byte[] data = new byte[message.getDataLength()];
            message.readFully(data);
            result.append(String.format("  Data: %s", Utils.toHex(data)));
        } catch (JMSException | IOException e) {
            // Exceptions reach only the debug log, and the partial text built so far is still
            // returned.
            LoggerUtil.getLogger().debug("toString caught exception: ", e);
        }
        return result.toString();
    }

    /**
     * Package-private; once called, this instance offers no way to turn clearing back on.
     */
    void disableClear() {
        this.clearDisabled = true;
    }

    /**
     * Convert from the JMS timestamp value if present on the JMS message,
     * otherwise from the MQ implied put timestamp value.
     * @return the timestamp in milliseconds
     */
    static long getJMSTimestamp(MQMessage message) throws JMSException {
        // Static so create and other callers can read the timestamp from a bare MQMessage.
        // jms.Tms, a decimal string of milliseconds, takes precedence over the MQMD put date and
        // time.
        String timestampAsString = getStringProperty(message, "jms.Tms");
        return timestampAsString != null ? Long.parseLong(timestampAsString) : message.putDateTime.getTimeInMillis();
    }

    static String getStringProperty(MQMessage message, String name) throws JMSException {
        // Shared by create and every instance getter. On a type error the raw object's toString is
        // returned, so a numeric property 5 reads as "5". An absent property gives null, and any
        // other reason code becomes KMQJMSException.
        try {
            return message.getStringProperty(name);
        } catch (MQException e) {
            if (e.getReason() == MQConstants.MQRC_PROPERTY_TYPE_ERROR) {
                Object result = getObjectProperty(message, name);
                return result.toString();
            } else if (e.getReason() == MQConstants.MQRC_PROPERTY_NOT_AVAILABLE) {
                return null;
            }
            throw new KMQJMSException(e);
        }
    }

    private String canonicalizeFixedLengthString(String fixed) {
        // The pattern " *" matches both the empty string and all-space strings, which map to null.
        // Anything else is trimmed at both ends, so "  Q1  " gives "Q1".
        return (fixed == null || fixed.matches(" *")) ? null : fixed.trim();
    }

    private String getDestinationName() throws JMSException {
        // Returns null when neither jms.Dst nor mqps.Top is set.
        String destinationName = getStringProperty("jms.Dst");
        if (destinationName == null) {
            // If destination is topic, name will be in "mqps.Top" field.
            destinationName = getStringProperty("mqps.Top");
        }
        return destinationName;
    }

    private static Object getObjectProperty(MQMessage message, String propertyName) throws JMSException {

        try {
            // propertyExists and the typed fallbacks rely on null here meaning the property is
            // absent, not that the read failed.
            return message.getObjectProperty(propertyName);
        } catch (MQException e) {
            // Quietly return null if the property is not available.
            if (e.getReason() == MQConstants.MQRC_PROPERTY_NOT_AVAILABLE) {
                return null;
            }
            throw new KMQJMSException(e);
        }
    }
}
