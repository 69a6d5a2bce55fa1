/*
 * Defines typed commands that each carry a QueueConsumer.Completed callback. CommandImpl stores
 * the type and the callback, and its completed() forwards to that callback. The concrete classes
 * add the consumer that the command targets, and SetListenerCommand also adds the listener. The
 * dispatch and acknowledge kinds are specified only as interfaces, which expose their message id,
 * consumer and callback through getters.
 */
package com.welnetia.jms.driver.mq.internal;

import com.welnetia.jms.driver.mq.QueueConsumer;

import javax.jms.MessageListener;

interface Command
{
	enum Type
	{
		CLOSE_COMSUMER,
		CLOSE_READER,
		DISPATCH_HISTORICAL_MESSAGE,
		PROCESS_ACKNOWLEDGED,
		SET_LISTENER,
	}

	Type getCommandType();
	void completed();

	abstract class CommandImpl implements Command
	{
		/**
		 * Package-visible so that code in this package can reach the callback directly as well as
		 * through completed().
		 */
		final QueueConsumer.Completed completed;
		private final Type type;

		CommandImpl(
			Type type,
			QueueConsumer.Completed completed)
		{
			this.type = type;
			this.completed = completed;
		}

		public void completed()
		{
			completed.completed();
		}

		public Type getCommandType()
		{
			return type;
		}

		public String toString()
		{
			// Gives the enum constant name, for example "CLOSE_READER".
			return type.name();
		}
	}

	class CloseConsumerCommand extends CommandImpl
	{
		final QueueConsumerInternal consumer;

		CloseConsumerCommand(
			QueueConsumer.Completed completed, 
			QueueConsumerInternal consumer)
		{
			super(Type.CLOSE_COMSUMER, completed);
			this.consumer = consumer;
		}
	}

	class SetListenerCommand extends CommandImpl
	{
		final MessageListener listener;
		final QueueConsumerInternal consumer;

		SetListenerCommand(
			MessageListener listener,
			QueueConsumerInternal consumer,
			QueueConsumer.Completed completed)
		{
			super(Type.SET_LISTENER, completed);
			this.listener = listener;
			this.consumer = consumer;
		
		}
	}

	public static class CloseReaderCommand extends CommandImpl
	{
		CloseReaderCommand(
			QueueConsumer.Completed completed)
		{
			super(Type.CLOSE_READER, completed);
		}
	}

	/**
	 * A shared instance whose callback does nothing, so completing it has no effect; it holds no
	 * per-use state, so it can be reused.
	 */
	final static CloseReaderCommand CLOSE_READER = new CloseReaderCommand(() -> {});

	interface DispatchHistoricalMessageCommand extends Command
	{
		MessageId getMessageId();
		QueueSegmentConsumer getConsumer();
		KMQMessage getMessage();
		void setMessage(KMQMessage message);
		int getOrder();
	}

	interface AcknowledgedCommand extends Command
	{
		byte[] getMessageId();
		QueueConsumer.Completed getCompleted();
		QueueConsumerInternal getConsumer();
	}
}
