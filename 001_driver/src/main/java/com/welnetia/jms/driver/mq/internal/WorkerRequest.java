/*
 * Defines the two kinds of work a worker thread does against MQ. Each request carries the queue
 * name, a supplier that resolves the queue from a queue manager, and the WorkerResponseConsumer to
 * call when it is done. Type lets the processor switch on a request without instanceof checks.
 * Each concrete class also implements a Command, so the same object is handed back through the
 * response consumer, with a historical get storing its result first.
 */
package com.welnetia.jms.driver.mq.internal;

import com.welnetia.jms.driver.mq.QueueConsumer;

interface WorkerRequest
{

    /**
     * Picks the handler that WorkerRequestProcessorImpl.process casts the request to, so each
     * value must match the class that passes it to the super constructor.
     */
    enum Type
    {
        ACKNOWLEDGE,
        GET_MESSAGE
    }

    Type getType();

    abstract class WorkerRequestImpl implements WorkerRequest
    {
        final Type type;
        final WorkerResponseConsumer responseConsumer;

        public WorkerRequestImpl(
            Type type,
            WorkerResponseConsumer responseConsumer)
        {
            this.type = type;
            this.responseConsumer = responseConsumer;
        }

        @Override
        public Type getType()
        {
            return type;
        }
    }

    /**
     * Removes a delivered message from its queue by its raw id bytes. It then reports back as a
     * PROCESS_ACKNOWLEDGED command with the same id, consumer and Completed callback.
     */
    class AcknowledgeRequest extends WorkerRequestImpl implements Command.AcknowledgedCommand
    {
        final byte[] messageId;
        final QueueConsumer.Completed completed;
        final QueueConsumerInternal consumer;
        final String queueName;
        final MQQueueSupplier queueSupplier;

        AcknowledgeRequest(
                String queueName,
                MQQueueSupplier queueSupplier,
                byte[] messageId,
                QueueConsumer.Completed completed,
                QueueConsumerInternal consumer,
                WorkerResponseConsumer responseConsumer)
        {
            super(WorkerRequest.Type.ACKNOWLEDGE, responseConsumer);
            this.messageId = messageId;
            this.completed = completed;
            this.consumer = consumer;
            this.queueName = queueName;
            this.queueSupplier = queueSupplier;
        }

        @Override
        public Command.Type getCommandType()
        {
            return Command.Type.PROCESS_ACKNOWLEDGED;
        }

        @Override
        public byte[] getMessageId()
        {
            return messageId;
        }

        @Override
        public QueueConsumer.Completed getCompleted()
        {
            return completed;
        }

        @Override
        public QueueConsumerInternal getConsumer()
        {
            return consumer;
        }

        /**
         * Forwards to the Completed callback given at construction.
         */
        @Override
        public void completed()
        {
            completed.completed();
        }

    }

    /**
     * Looks up one message by MessageId and reports back as a DISPATCH_HISTORICAL_MESSAGE command.
     * order is stored and returned by getOrder, but not read here.
     */
    class GetHistoricalMessageRequest extends WorkerRequestImpl implements Command.DispatchHistoricalMessageCommand
    {
        final int order;
        final MessageId messageId;
        final QueueSegmentConsumer consumer;
        final String queueName;
        final MQQueueSupplier queueSupplier;

        /**
         * Written by the worker thread in processGetHistoricalMessage and read by whoever handles
         * the response; volatile makes that write visible to the reader's thread. Stays null when
         * no message with the id was found.
         */
        private volatile KMQMessage message;

        GetHistoricalMessageRequest(
                String queueName,
                MQQueueSupplier queueSupplier,
                MessageId messageId,
                int order,
                QueueSegmentConsumer consumer,
                WorkerResponseConsumer responseConsumer)
        {
            super(WorkerRequest.Type.GET_MESSAGE, responseConsumer);
            this.order = order;
            this.messageId = messageId;
            this.consumer = consumer;
            this.queueName = queueName;
            this.queueSupplier = queueSupplier;
        }

        @Override
        public Command.Type getCommandType()
        {
            return Command.Type.DISPATCH_HISTORICAL_MESSAGE;
        }

        @Override
        public QueueSegmentConsumer getConsumer()
        {
            return consumer;
        }

        @Override
        public int getOrder()
        {
            return order;
        }

        @Override
        public MessageId getMessageId()
        {
            return messageId;
        }

        @Override
        public KMQMessage getMessage()
        {
            return message;
        }

        @Override
        public void setMessage(
            KMQMessage message)
        {
            this.message = message;
        }

        @Override
        public void completed()
        {
            // NOOP
        }

    }

}
