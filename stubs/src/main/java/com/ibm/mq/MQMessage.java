package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the IBM MQ message of the in-memory queue manager in stubs/: the descriptor fields,
 * the message properties and a body buffer with a read/write offset. Text is UTF-8.
 */
public class MQMessage
{
    public byte[] messageId = new byte[24];
    public byte[] correlationId = new byte[24];
    public String format = MQConstants.MQFMT_NONE;
    public String replyToQueueName = "";
    public String replyToQueueManagerName = "";
    public int persistence = MQConstants.MQPER_NOT_PERSISTENT;
    public int priority;
    public int backoutCount;
    public GregorianCalendar putDateTime;

    private final Map<String, Object> properties = new LinkedHashMap<>();
    private byte[] data = new byte[0];
    private int offset;
    private int totalLength;

    public void setStringProperty(String name, String value) throws MQException
    {
        properties.put(name, value);
    }

    public void setShortProperty(String name, short value) throws MQException
    {
        properties.put(name, value);
    }

    public void setIntProperty(String name, int value) throws MQException
    {
        properties.put(name, value);
    }

    public void setLongProperty(String name, long value) throws MQException
    {
        properties.put(name, value);
    }

    public void setFloatProperty(String name, float value) throws MQException
    {
        properties.put(name, value);
    }

    public void setDoubleProperty(String name, double value) throws MQException
    {
        properties.put(name, value);
    }

    public Object getObjectProperty(String name) throws MQException
    {
        return getProperty(name, Object.class);
    }

    public String getStringProperty(String name) throws MQException
    {
        return getProperty(name, String.class);
    }

    public boolean getBooleanProperty(String name) throws MQException
    {
        return getProperty(name, Boolean.class);
    }

    public byte getByteProperty(String name) throws MQException
    {
        return getProperty(name, Byte.class);
    }

    public short getShortProperty(String name) throws MQException
    {
        return getProperty(name, Short.class);
    }

    public int getIntProperty(String name) throws MQException
    {
        return getProperty(name, Integer.class);
    }

    public long getLongProperty(String name) throws MQException
    {
        return getProperty(name, Long.class);
    }

    public float getFloatProperty(String name) throws MQException
    {
        return getProperty(name, Float.class);
    }

    public double getDoubleProperty(String name) throws MQException
    {
        return getProperty(name, Double.class);
    }

    /**
     * "%" gives every name; a pattern ending in "%" gives the names with that prefix.
     */
    public Enumeration<String> getPropertyNames(String pattern) throws MQException
    {
        String prefix = pattern.endsWith("%") ? pattern.substring(0, pattern.length() - 1) : null;
        List<String> names = properties.keySet().stream()
            .filter(name -> prefix != null ? name.startsWith(prefix) : name.equals(pattern))
            .collect(Collectors.toList());
        return Collections.enumeration(names);
    }

    public void writeString(String value) throws IOException
    {
        // Always UTF-8, whereas the IBM MQ class converts text with the message's characterSet
        // field, which this stub lacks.
        write(value.getBytes(StandardCharsets.UTF_8));
    }

    public void write(byte[] bytes) throws IOException
    {
        if (offset + bytes.length > data.length)
        {
            data = Arrays.copyOf(data, offset + bytes.length);
        }
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        offset += bytes.length;
        totalLength = data.length;
    }

    public void readFully(byte[] bytes) throws IOException
    {
        readFully(bytes, 0, bytes.length);
    }

    public void readFully(byte[] bytes, int from, int length) throws IOException
    {
        if (length > getDataLength())
        {
            throw new EOFException();
        }
        System.arraycopy(data, offset, bytes, from, length);
        offset += length;
    }

    public String readStringOfByteLength(int length) throws IOException
    {
        byte[] bytes = new byte[length];
        readFully(bytes);
        // Decodes as UTF-8 whatever the message's character set, unlike the IBM MQ class.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void clearMessage() throws IOException
    {
        data = new byte[0];
        offset = 0;
        totalLength = 0;
    }

    /** Bytes left to read from the data offset. */
    public int getDataLength() throws IOException
    {
        return data.length - offset;
    }

    public int getDataOffset() throws IOException
    {
        return offset;
    }

    public void setDataOffset(int offset) throws IOException
    {
        this.offset = offset;
    }

    /** Length of the body held, which a truncated get shortens. */
    public int getMessageLength() throws IOException
    {
        return data.length;
    }

    /** Length of the body as it was put, truncated or not. */
    public int getTotalMessageLength() throws IOException
    {
        return totalLength;
    }

    @SuppressWarnings("unchecked")
    private <T> T getProperty(String name, Class<T> type) throws MQException
    {
        Object value = properties.get(name);
        if (value == null)
        {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_PROPERTY_NOT_AVAILABLE);
        }
        if (!type.isInstance(value))
        {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_PROPERTY_TYPE_ERROR);
        }
        return (T) value;
    }

    int bodyLength()
    {
        return data.length;
    }

    /**
     * Copies descriptor, properties and at most maxLength bytes of body into target, read from the
     * start; a negative maxLength copies all of it.
     */
    void copyTo(MQMessage target, int maxLength)
    {
        target.messageId = messageId.clone();
        target.correlationId = correlationId.clone();
        target.format = format;
        target.replyToQueueName = replyToQueueName;
        target.replyToQueueManagerName = replyToQueueManagerName;
        target.persistence = persistence;
        target.priority = priority;
        target.backoutCount = backoutCount;
        target.putDateTime = putDateTime == null ? null : (GregorianCalendar) putDateTime.clone();
        target.properties.clear();
        target.properties.putAll(properties);
        target.data = Arrays.copyOf(data, maxLength < 0 ? data.length : Math.min(maxLength, data.length));
        target.offset = 0;
        target.totalLength = data.length;
    }
}
