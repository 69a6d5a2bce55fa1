/*
 * Provides a JMS Session in which every operation fails: each method that declares JMSException
 * throws one carrying the shared NOT_SUPPORTED text, and run throws an
 * UnsupportedOperationException. A subclass overrides just the operations it supports. Anything it
 * leaves alone reports itself as unsupported instead of silently doing nothing or returning a
 * default.
 */
package com.welnetia.jms.driver.common;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Declared abstract even though it implements every method, so it can only be used through a
 * subclass.
 */
public abstract class SessionAdapter implements Session
{
    /**
     * One message text for every refusal, visible to subclasses so their own refusals can read the
     * same way.
     */
    protected static final String NOT_SUPPORTED = "Operation not supported";

    @Override
    public BytesMessage createBytesMessage() throws JMSException
    {
        // None of the message factory methods builds a message, so a subclass that creates or
        // sends messages must override the ones it uses.
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public MapMessage createMapMessage() throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public Message createMessage() throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public ObjectMessage createObjectMessage() throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public ObjectMessage createObjectMessage(Serializable object) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public StreamMessage createStreamMessage() throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public TextMessage createTextMessage() throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public TextMessage createTextMessage(String text) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public boolean getTransacted() throws JMSException
    {
        // Even the mode queries throw rather than return a value. A caller that asks whether the
        // session is transacted, or for its acknowledge mode, gets an exception unless the
        // subclass overrides these.
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public int getAcknowledgeMode() throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public void close() throws JMSException
    {
        // Closing also throws, so code that closes every session, for instance in a finally block,
        // sees a JMSException from a subclass that does not override close.
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public void commit() throws JMSException
    {
        // commit, rollback and recover all refuse, so transactional and redelivery behaviour
        // exists only where a subclass supplies it.
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public void rollback() throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public void recover() throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public MessageListener getMessageListener() throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public void setMessageListener(MessageListener listener) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public void run()
    {
        // Runnable.run cannot declare the checked JMSException, so the refusal here is unchecked.
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageProducer createProducer(Destination destination) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public MessageConsumer createConsumer(Destination destination) throws JMSException
    {
        // All three createConsumer forms refuse independently; overriding one overload does not
        // make the others work.
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public Topic createTopic(String topicName) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
    {
        // Durable subscriptions and unsubscribe are refused as well, so topic subscriptions that
        // outlive the session need subclass support.
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public void unsubscribe(String name) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public Queue createQueue(String queueName) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException
    {
        throw new JMSException(NOT_SUPPORTED);
    }

    @Override
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        // Temporary destinations cannot be created unless overridden, and the same holds for named
        // ones from createQueue and createTopic.
        throw new JMSException(NOT_SUPPORTED);
    }

}
