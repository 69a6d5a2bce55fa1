/*
 * Pairs a left session, used for consuming, with a right session, used only for sending, behind
 * one Session. Consumers created with a destination, and optionally a selector, get a
 * SendMessageListener. That listener copies each incoming bytes message into a new right-side
 * message and sends it through one shared anonymous producer on the right session. The listener
 * resolves its right destination once, when the consumer is created, through JmsBridgeContext, so
 * that context must be initialized first. Other session operations, including message factories
 * and transactions, act on the left session only.
 */
package com.welnetia.jms.performance.driver.bridge;

import com.welnetia.jms.performance.driver.Logger;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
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
import javax.naming.NamingException;

public class JmsBridgeSession implements Session {

    private Session left;
    private Session right;
    private MessageProducer producer;
    /**
     * Set only after both sessions close successfully. Listeners read it and skip forwarding once
     * it is set.
     */
    private boolean isClosed;

    public static Session link(Session left, Session right) {
        return new JmsBridgeSession(left, right);
    }

    private JmsBridgeSession(Session left, Session right) {
        this.left = left;
        this.right = right;
        try {
            System.out.println(System.currentTimeMillis() + " -- START Creating producer.");
            // A null destination makes the producer unidentified, so each send in the listener
            // names its destination. One producer serves every listener of this session.
            producer = right.createProducer(null);
            System.out.println(System.currentTimeMillis() + " -- STOP Creating producer.");
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            // Send sets each message's expiration from this time to live.
            producer.setTimeToLive(SendMessageListener.JMS_EXPIRATION);
        } catch (JMSException e){
            // link declares no checked exceptions, so producer setup failures surface from link
            // and createSession as RuntimeException.
            throw new RuntimeException(e);
        }
        isClosed = false;
    }

    /**
     * Constructing the listener resolves the right destination. A failed lookup or an
     * uninitialized JmsBridgeContext therefore makes this call throw after the left consumer
     * already exists.
     */
    @Override
    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        MessageConsumer leftConsumer = left.createConsumer(destination);
        leftConsumer.setMessageListener(new SendMessageListener(destination));
        return leftConsumer;
    }

    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {

        MessageConsumer leftConsumer = left.createConsumer(destination, messageSelector);
        leftConsumer.setMessageListener(new SendMessageListener(destination));
        return leftConsumer;
    }

    /**
     * This overload returns the left consumer without a forwarding listener.
     */
    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
        return left.createConsumer(destination, messageSelector, noLocal);
    }

    /**
     * Closing the right session also closes the shared producer, per JMS. If left.close throws,
     * the right session stays open and isClosed stays false.
     */
    @Override
    public void close() throws JMSException {
        left.close();
        right.close();
        isClosed = true;
    }

    @Override
    public MessageListener getMessageListener() throws JMSException {
        return left.getMessageListener();
    }

    @Override
    public void setMessageListener(MessageListener listener) throws JMSException {
        left.setMessageListener(listener);
    }

    @Override
    public void run() {
        left.run();
    }

    @Override
    public MessageProducer createProducer(Destination destination) throws JMSException {
        return left.createProducer(destination);
    }

    @Override
    public Queue createQueue(String queueName) throws JMSException {
        return left.createQueue(queueName);
    }

    @Override
    public Topic createTopic(String topicName) throws JMSException {
        return left.createTopic(topicName);
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        return left.createDurableSubscriber(topic, name);
    }

    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
        return left.createDurableSubscriber(topic, name, messageSelector, noLocal);
    }

    @Override
    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        return left.createBrowser(queue);
    }

    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        return left.createBrowser(queue, messageSelector);
    }

    @Override
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        return left.createTemporaryQueue();
    }

    @Override
    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return left.createTemporaryTopic();
    }

    @Override
    public void unsubscribe(String name) throws JMSException {
        left.unsubscribe(name);
    }

    @Override
    public BytesMessage createBytesMessage() throws JMSException {
        return left.createBytesMessage();
    }

    @Override
    public MapMessage createMapMessage() throws JMSException {
        return left.createMapMessage();
    }

    @Override
    public Message createMessage() throws JMSException {
        return left.createMessage();
    }

    @Override
    public ObjectMessage createObjectMessage() throws JMSException {
        return left.createObjectMessage();
    }

    @Override
    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        return left.createObjectMessage(object);
    }

    @Override
    public StreamMessage createStreamMessage() throws JMSException {
        return left.createStreamMessage();
    }

    @Override
    public TextMessage createTextMessage() throws JMSException {
        return left.createTextMessage();
    }

    @Override
    public TextMessage createTextMessage(String text) throws JMSException {
        return left.createTextMessage(text);
    }

    @Override
    public boolean getTransacted() throws JMSException {
        return left.getTransacted();
    }

    @Override
    public int getAcknowledgeMode() throws JMSException {
        return left.getAcknowledgeMode();
    }

    @Override
    public void commit() throws JMSException {
        left.commit();
    }

    @Override
    public void rollback() throws JMSException {
        left.rollback();
    }

    @Override
    public void recover() throws JMSException {
        left.recover();
    }

    /**
     * Inner class that reads the outer session's right session, producer and isClosed flag, and
     * keeps its own exception count for each consumer.
     */
    private class SendMessageListener implements MessageListener {

        /**
         * Only the first three failures of each listener are logged, and later ones are dropped
         * without a log line.
         */
        private final static int EXCEPTION_LIMIT = 3;
        /**
         * Milliseconds a forwarded message lives, the producer's time to live.
         */
        public static final int JMS_EXPIRATION = 30000;
        private int exceptionCount = 0;

        private Destination leftDestination;
        private Destination rightDestination;

        private SendMessageListener(Destination destination) throws JMSException {
            leftDestination = destination;
            try {
                rightDestination = JmsBridgeContext.get().findOrCreateRightDestination(leftDestination, right);
            } catch (NamingException e){
                throw new RuntimeException(e);
            }
        }

        public void onMessage(Message message) {
            try{
                if (!isClosed){
                    // Messages that are not bytes messages throw ClassCastException here, and the
                    // catch below counts that like a send failure.
                    BytesMessage inMessage = (BytesMessage) message;

                    BytesMessage outMessage = right.createBytesMessage();

                    // The received body is read from its start and copied one byte at a time, so a
                    // 4-byte body gives four readByte/writeByte pairs.
                    for(int i=0;i<inMessage.getBodyLength();i++) {
                        outMessage.writeByte(inMessage.readByte());
                    }

                    // After receiving the message, copy the properties
                    outMessage.setJMSExpiration(JMS_EXPIRATION);
                    outMessage.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
                    // Message ID, correlation ID, priority and every property are copied. Headers
                    // such as timestamp, reply-to and type are not.
                    outMessage.setJMSMessageID(inMessage.getJMSMessageID());
                    outMessage.setJMSCorrelationID(inMessage.getJMSCorrelationID());
                    outMessage.setJMSPriority(inMessage.getJMSPriority());

                    Enumeration e = inMessage.getPropertyNames();
                    while(e.hasMoreElements()) {
                        String pName = (String) e.nextElement();
                        // getObjectProperty keeps each property's type, so the outgoing message
                        // receives the same typed value.
                        outMessage.setObjectProperty(pName, inMessage.getObjectProperty(pName));
                    }

                    // Sent through the producer created in the constructor, so its non-persistent
                    // mode and time to live apply.
                    producer.send(rightDestination, outMessage);
                }

            } catch (Exception e){
                // Catching the exception lets onMessage return normally, so this listener does not
                // forward the failed message again. With EXCEPTION_LIMIT at 3, failures 1 to 3 are
                // logged and the fourth onward are silent.
                exceptionCount++;
                if (exceptionCount <= EXCEPTION_LIMIT){
                    Logger.log("WARNING: Exception while sending a message to the external broker.");
                    Logger.log("Is the external broker up and running?");
                    Logger.log(e);
                }
            }
        }
    }

}
