/*
 * Checks how KMQMessage.create wraps an IBM MQ MQMessage as a JMS message. The tests cover the
 * body type, picked from the mcd.Msd property or else from the 8-character MQ format, and where
 * the body starts. They also check headers, where jms.* properties win over descriptor fields,
 * typed property conversions, and the read-only contract. Each test builds its MQMessage with the
 * message helper and sets descriptor fields or properties before reading through the wrapper. Some
 * asserts change the MQMessage after create, so they expect each getter to read the descriptor
 * when it is called.
 */
package com.welnetia.jms.driver.mq.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.jms.MQQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.junit.Test;

public class KMQMessageTest
{
    /**
     * Builds a message whose 24-byte id is zero except for its last byte, 0x2a, so its hex form is
     * 46 zeros followed by "2a". The put time is the current time, and the body is written as a
     * string.
     */
    private static MQMessage message(String format, String body) throws Exception
    {
        MQMessage message = new MQMessage();
        message.format = format;
        message.messageId = new byte[24];
        message.messageId[23] = 0x2a;
        message.putDateTime = new GregorianCalendar();
        message.writeString(body);
        // writeString leaves the cursor after the body; moving it back to 0 lets the wrapper read
        // the body from its first byte.
        message.setDataOffset(0);
        return message;
    }

    /**
     * Of the mcd.Msd values tried, jms_text gives a text message, and jms_bytes or any unknown
     * value gives a bytes message. jms_none gives a plain KMQMessage with no body type. Without
     * mcd.Msd, the format decides.
     */
    @Test
    public void createPicksTheTypeFromMcdMsdThenTheFormat() throws Exception
    {
        MQMessage typed = message("        ", "text");
        typed.setStringProperty("mcd.Msd", "jms_text");
        assertEquals("text", ((TextMessage) KMQMessage.create(typed, "Q")).getText());
        typed.setStringProperty("mcd.Msd", "jms_bytes");
        assertTrue(KMQMessage.create(typed, "Q") instanceof BytesMessage);
        typed.setStringProperty("mcd.Msd", "jms_none");
        assertSame(KMQMessage.class, KMQMessage.create(typed, "Q").getClass());
        typed.setStringProperty("mcd.Msd", "jms_unknown");
        assertTrue(KMQMessage.create(typed, "Q") instanceof BytesMessage);

        // "MQSTR   " gives a text message, a blank format gives a bytes message, and "MQHRF2  "
        // gives a plain KMQMessage.
        assertEquals("plain", ((TextMessage) KMQMessage.create(message("MQSTR   ", "plain"), "Q")).getText());
        BytesMessage bytes = (BytesMessage) KMQMessage.create(message("        ", "abc"), "Q");
        byte[] body = new byte[3];
        assertEquals(3, bytes.readBytes(body));
        // A second readBytes into the same 3-byte array still returns 3, so the asserts expect
        // reading not to use up the body.
        assertEquals(3, bytes.readBytes(body));
        assertArrayEquals("abc".getBytes("UTF-8"), body);
        assertEquals(3, bytes.getBodyLength());
        // The count is the body length of 3, not the size of the 8-byte buffer.
        assertEquals(3, bytes.readBytes(new byte[8]));
        MQMessage headed = message("        ", "HDRabc");
        // With the data offset at 3, the first three bytes "HDR" fall outside the body, so the
        // body length is 3 and reads give "abc".
        headed.setDataOffset(3);
        BytesMessage afterHeader = (BytesMessage) KMQMessage.create(headed, "Q");
        assertEquals(3, afterHeader.getBodyLength());
        assertEquals(3, afterHeader.readBytes(body));
        assertArrayEquals("abc".getBytes("UTF-8"), body);
        assertSame(KMQMessage.class, KMQMessage.create(message("MQHRF2  ", "x"), "Q").getClass());

        // Map, object and stream bodies are refused with a JMSException whose text carries the
        // 48-digit hex message id built by the helper.
        for (String refused : new String[] {"jms_map", "jms_object", "jms_stream"})
        {
            typed.setStringProperty("mcd.Msd", refused);
            try
            {
                KMQMessage.create(typed, "Q");
                fail(refused);
            }
            catch (JMSException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("00000000000000000000000000000000000000000000002a"));
            }
        }
    }

    /**
     * Each header is first asserted from descriptor fields alone, then again after the matching
     * jms.* or mcd.Type property is added, and the property wins.
     */
    @Test
    public void headersComeFromJmsPropertiesElseTheDescriptor() throws Exception
    {
        MQMessage mq = message("MQSTR   ", "x");
        mq.persistence = MQConstants.MQPER_PERSISTENT;
        mq.priority = 7;
        mq.replyToQueueName = "REPLIES                                         ";
        mq.replyToQueueManagerName = "QM2     ";
        mq.setStringProperty("mcd.Set", "set");
        mq.setStringProperty("mcd.Fmt", "fmt");
        KMQMessage message = KMQMessage.create(mq, "Q");

        assertNull(message.getJMSCorrelationID());
        assertEquals(DeliveryMode.PERSISTENT, message.getJMSDeliveryMode());
        assertEquals("queue://QM2/REPLIES", ((MQQueue) message.getJMSReplyTo()).getQueueName());
        assertEquals(mq.putDateTime.getTimeInMillis(), message.getJMSTimestamp());
        assertEquals(0, message.getJMSExpiration());
        // With no mcd.Type, the type comes from mcd.Set, not from mcd.Fmt.
        assertEquals("set", message.getJMSType());
        assertEquals(7, message.getJMSPriority());
        // The id is "ID:" followed by two lowercase hex digits for each of the 24 bytes of
        // messageId.
        assertEquals("ID:00000000000000000000000000000000000000000000002a", message.getJMSMessageID());
        assertFalse(message.getJMSRedelivered());

        // These edits come after create, yet the getters below see them.
        mq.correlationId[0] = 1;
        // An all-blank queue manager name leaves the manager part of the queue URI empty.
        mq.replyToQueueManagerName = "        ";
        assertEquals("ID:010000000000000000000000000000000000000000000000", message.getJMSCorrelationID());
        assertEquals("queue:///REPLIES", ((MQQueue) message.getJMSReplyTo()).getQueueName());
        // Clearing the reply-to queue name removes the reply-to destination.
        mq.replyToQueueName = "";
        assertNull(message.getJMSReplyTo());

        mq.setStringProperty("jms.Cid", "order-1");
        // "1" is the value of DeliveryMode.NON_PERSISTENT, and it overrides the persistent
        // descriptor setting.
        mq.setStringProperty("jms.Dlv", "1");
        mq.setStringProperty("jms.Rto", "OTHER");
        // jms.Tms is set as a string, yet it is read as the millisecond timestamp in place of the
        // put time.
        mq.setStringProperty("jms.Tms", "1234");
        mq.setLongProperty("jms.Exp", 5678L);
        mq.setStringProperty("mcd.Type", "type");
        assertEquals("order-1", message.getJMSCorrelationID());
        assertEquals(DeliveryMode.NON_PERSISTENT, message.getJMSDeliveryMode());
        assertEquals("OTHER", ((MQQueue) message.getJMSReplyTo()).getBaseQueueName());
        assertEquals(1234, message.getJMSTimestamp());
        assertEquals(5678, message.getJMSExpiration());
        assertEquals("type", message.getJMSType());
        // Replacing the long jms.Exp with the string "91" still gives 91, so both forms are read.
        mq.setStringProperty("jms.Exp", "91");
        assertEquals(91, message.getJMSExpiration());
        // A backoutCount of 1 turns on JMSRedelivered; at 0 it was false.
        mq.backoutCount = 1;
        assertTrue(message.getJMSRedelivered());
    }

    /**
     * Values are set with the typed MQMessage setters and read back through the JMS getters, which
     * convert between types and narrow numbers.
     */
    @Test
    public void typedPropertiesConvertAsTheMessageWritesThem() throws Exception
    {
        MQMessage mq = message("MQSTR   ", "x");
        mq.setStringProperty("text", "42");
        mq.setStringProperty("flag", "TRUE");
        mq.setLongProperty("big", 4294967297L);
        mq.setIntProperty("wide", 300);
        mq.setShortProperty("small", (short) 7);
        mq.setFloatProperty("ratio", 1.5f);
        mq.setDoubleProperty("precise", 2.5d);
        mq.setStringProperty("mcd.Msd", "jms_text");
        KMQMessage message = KMQMessage.create(mq, "Q");

        // The string "42" parses as both an int and a long, and "TRUE" reads as true.
        assertEquals(42, message.getIntProperty("text"));
        assertEquals(42L, message.getLongProperty("text"));
        assertTrue(message.getBooleanProperty("flag"));
        // 4294967297 is 2^32 + 1; narrowing it to an int keeps the low 32 bits, which gives 1.
        assertEquals(1, message.getIntProperty("big"));
        // 300 narrowed to a byte is 300 - 256 = 44, while a short holds 300 whole.
        assertEquals(44, message.getByteProperty("wide"));
        assertEquals(300, message.getShortProperty("wide"));
        assertEquals(7, message.getIntProperty("small"));
        assertEquals(7L, message.getLongProperty("small"));
        assertEquals(1.5d, message.getDoubleProperty("ratio"), 0);
        assertEquals(2.5f, message.getFloatProperty("precise"), 0);
        assertEquals("300", message.getStringProperty("wide"));
        // A missing name gives null as a string and false from propertyExists. getIntProperty on
        // it, or on the float ratio, throws a JMSException.
        assertNull(message.getStringProperty("missing"));
        assertFalse(message.propertyExists("missing"));
        assertTrue(message.propertyExists("wide"));
        for (String name : new String[] {"missing", "ratio"})
        {
            try
            {
                message.getIntProperty(name);
                fail(name);
            }
            catch (JMSException expected)
            {
            }
        }
        // Names come back in the order they were set, and mcd.Msd is not among them.
        List<Object> names = Collections.list(message.getPropertyNames());
        assertEquals(new ArrayList<Object>(java.util.Arrays.asList("text", "flag", "big", "wide", "small", "ratio", "precise")), names);
    }

    /**
     * Setters on properties, headers and the body throw UnsupportedOperationException, while
     * acknowledge throws a JMSException.
     */
    @Test
    public void theMessageIsReadOnly() throws Exception
    {
        KMQMessage message = KMQMessage.create(message("MQSTR   ", "x"), "Q");
        // Each setter runs through call, which turns a JMSException into an IllegalStateException,
        // so only UnsupportedOperationException is caught here.
        for (Runnable setter : new Runnable[] {
            () -> call(() -> message.setStringProperty("a", "b")),
            () -> call(() -> message.setJMSCorrelationID("c")),
            () -> call(() -> ((TextMessage) message).setText("y"))})
        {
            try
            {
                setter.run();
                fail();
            }
            catch (UnsupportedOperationException expected)
            {
            }
        }
        try
        {
            message.acknowledge();
            fail();
        }
        catch (JMSException expected)
        {
        }
        // setJMSRedelivered is still allowed, and the getter returns the value it set.
        message.setJMSRedelivered(true);
        assertTrue(message.getJMSRedelivered());
        // After disableClear, clearBody leaves the text "x" in place.
        message.disableClear();
        message.clearBody();
        assertEquals("x", ((TextMessage) message).getText());
    }

    /**
     * Runnable cannot throw the checked JMSException, so the setter lambdas go through this
     * interface.
     */
    private interface JmsCall
    {
        void run() throws JMSException;
    }

    private static void call(JmsCall call)
    {
        try
        {
            call.run();
        }
        catch (JMSException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
