/*
 * Sessions and browsed messages are dynamic proxies whose methods are matched by name in invoke.
 * Each browser enumeration opens its own queue manager, reads the queue to its end, disconnects,
 * and returns a list fixed at that moment.
 */
package com.ibm.mq.jms;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.BytesMessage;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.agrona.BitUtil;

/**
 * Stand-in for the JMS session of the IBM MQ client, in stubs/: it creates queues and browses the
 * in-memory queue manager with the one selector form "name='value'" ('' for a quote inside).
 * Browsed messages are read-only text or bytes messages with the stored properties and body, and
 * "ID:" with the hex of the MQ message id. Every other JMS call is refused.
 */
final class InMemorySession implements InvocationHandler
{
    private static final Pattern SELECTOR = Pattern.compile("\\s*([^\\s=]+)\\s*=\\s*'((?:[^']|'')*)'\\s*");

    private final String queueManagerName;
    private final boolean transacted;
    private final int acknowledgeMode;

    private InMemorySession(String queueManagerName, boolean transacted, int acknowledgeMode)
    {
        this.queueManagerName = queueManagerName;
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;
    }

    static Session create(String queueManagerName, boolean transacted, int acknowledgeMode)
    {
        return (Session) Proxy.newProxyInstance(InMemorySession.class.getClassLoader(), new Class<?>[] {Session.class},
            new InMemorySession(queueManagerName, transacted, acknowledgeMode));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        switch (method.getName())
        {
            case "createQueue":
                return new MQQueue((String) args[0]);
            case "createBrowser":
                // A browser made without a selector gets null here, which fails the pattern and
                // throws InvalidSelectorException. JMS browses every message when there is no
                // selector.
                return createBrowser((MQQueue) args[0], args.length > 1 ? (String) args[1] : null);
            case "getTransacted":
                return transacted;
            case "getAcknowledgeMode":
                return acknowledgeMode;
            case "close":
                return null;
            default:
                return unsupported(proxy, method, args, "in-memory session of " + queueManagerName);
        }
    }

    private QueueBrowser createBrowser(MQQueue queue, String selector) throws JMSException
    {
        Matcher matcher = SELECTOR.matcher(String.valueOf(selector));
        if (!matcher.matches())
        {
            throw new InvalidSelectorException("the " + InMemoryConnection.PROVIDER_NAME
                + " takes only selectors of the form name='value', not " + selector);
        }
        String property = matcher.group(1);
        String value = matcher.group(2).replace("''", "'");
        return new QueueBrowser()
        {
            @Override
            public Queue getQueue()
            {
                return queue;
            }

            @Override
            public String getMessageSelector()
            {
                return selector;
            }

            @Override
            public Enumeration getEnumeration() throws JMSException
            {
                return Collections.enumeration(browse(queue.getBaseQueueName(), property, value));
            }

            @Override
            public void close()
            {
            }
        };
    }

    /**
     * The messages of the queue whose property has the value, in queue order.
     */
    private List<Message> browse(String queueName, String property, String value) throws JMSException
    {
        List<Message> result = new ArrayList<>();
        try
        {
            MQQueueManager queueManager = new MQQueueManager(queueManagerName, new Hashtable<>());
            com.ibm.mq.MQQueue queue = queueManager.accessQueue(queueName, MQConstants.MQOO_BROWSE);
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            gmo.options = MQConstants.MQGMO_BROWSE_NEXT;
            try
            {
                while (true)
                {
                    MQMessage message = new MQMessage();
                    queue.get(message, gmo);
                    if (value.equals(String.valueOf(property(message, property))))
                    {
                        result.add(view(message));
                    }
                }
            }
            catch (MQException e)
            {
                if (e.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE)
                {
                    throw e;
                }
            }
            finally
            {
                queue.close();
                queueManager.disconnect();
            }
        }
        catch (MQException | IOException e)
        {
            JMSException jmsException = new JMSException("browsing " + queueName + " failed: " + e);
            jmsException.setLinkedException(e);
            throw jmsException;
        }
        return result;
    }

    private static Object property(MQMessage message, String name) throws MQException
    {
        return message.getPropertyNames(name).hasMoreElements() ? message.getObjectProperty(name) : null;
    }

    private static Message view(MQMessage message) throws MQException, IOException
    {
        boolean text = MQConstants.MQFMT_STRING.equals(message.format) || "jms_text".equals(property(message, "mcd.Msd"));
        byte[] body = new byte[message.getDataLength()];
        message.readFully(body);
        String messageId = "ID:" + BitUtil.toHex(message.messageId);
        int[] readOffset = {0};
        InvocationHandler handler = (proxy, method, args) ->
        {
            switch (method.getName())
            {
                case "getJMSMessageID":
                    return messageId;
                case "getObjectProperty":
                    return property(message, (String) args[0]);
                case "getStringProperty":
                    Object value = property(message, (String) args[0]);
                    return value == null ? null : value.toString();
                case "propertyExists":
                    return property(message, (String) args[0]) != null;
                case "getPropertyNames":
                    return message.getPropertyNames("%");
                case "getText":
                    // The body is always decoded as UTF-8. IBM MQ's text messages decode it with
                    // the message's own character set.
                    return new String(body, StandardCharsets.UTF_8);
                case "getBodyLength":
                    return (long) body.length;
                case "readBytes":
                    byte[] target = (byte[]) args[0];
                    int count = Math.min(target.length, body.length - readOffset[0]);
                    System.arraycopy(body, readOffset[0], target, 0, count);
                    readOffset[0] += count;
                    return count == 0 && target.length > 0 ? -1 : count;
                default:
                    return unsupported(proxy, method, args, messageId);
            }
        };
        return (Message) Proxy.newProxyInstance(InMemorySession.class.getClassLoader(),
            new Class<?>[] {text ? TextMessage.class : BytesMessage.class}, handler);
    }

    /**
     * Answers the Object methods of a proxy and refuses everything else.
     */
    private static Object unsupported(Object proxy, Method method, Object[] args, String description) throws JMSException
    {
        switch (method.getName())
        {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return description;
            default:
                throw new JMSException(method.getName() + " is not supported by the " + InMemoryConnection.PROVIDER_NAME);
        }
    }
}
