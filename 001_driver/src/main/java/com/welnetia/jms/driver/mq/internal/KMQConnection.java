/*
 * Wraps an IBM JMS connection and diverts client-individual-acknowledge sessions to
 * QueueConsumerSession. All of those sessions share the one QueueManagerFactory that this
 * connection creates. The connection tracks the temporary queues and consumer sessions registered
 * with it, so that close can tear them down. Close works in order: temporary queues, then
 * sessions, then queue manager disconnect, then the wrapped connection. Each failure is collected,
 * and the first one is thrown with the rest attached as suppressed.
 */
package com.welnetia.jms.driver.mq.internal;

import com.welnetia.jms.driver.common.ConnectionDecorator;
import com.welnetia.jms.driver.mq.KMQConnectionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;
import javax.jms.Session;

public class KMQConnection extends ConnectionDecorator
{
	private final QueueManagerFactory qmFactory;
	private final List<QueueConsumerSession> sessions = new ArrayList<>();
	private final List<KMQTemporaryQueue> temporaryQueues = new ArrayList<>();
	private final Configuration configuration;

	public KMQConnection(Configuration configuration) throws JMSException
	{
		super(configuration.getIbmFactory().createConnection());
		// One factory per connection, built from the same IBM factory as the wrapped connection.
		this.qmFactory = new QueueManagerFactory(configuration.getIbmFactory());
		this.configuration = configuration;
	}
	
	public KMQConnection(Configuration configuration, String userName, String password) throws JMSException
	{
		super(configuration.getIbmFactory().createConnection(userName, password));
		this.qmFactory = new QueueManagerFactory(configuration.getIbmFactory());
		this.configuration = configuration;
		// This constructor always throws, after closing the underlying connection it has
		// already created.
		super.close();
		throw new JMSException("TODO: find secure way to pass userName and password when creating QueueManagers");
	}
	
	@Override
	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException
	{
		// Only CLIENT_INDIVIDUAL_ACKNOWLEDGE is diverted; every other mode goes straight to the
		// wrapped connection.
		if (acknowledgeMode == KMQConnectionFactory.CLIENT_INDIVIDUAL_ACKNOWLEDGE)
		{
			if (transacted)
			{
				throw new JMSException("Transacted session with client individual acknowledge is not supported");
			}
			return createQueueReceiverSession();
		}
		return super.createSession(transacted, acknowledgeMode);
	}

	@Override
	public ConnectionMetaData getMetaData() throws JMSException
	{
		// The wrapped connection's metadata is passed through KMQMetaData rather than returned as
		// is.
		return new KMQMetaData(super.getMetaData());
	}

	@Override
	public void close() throws JMSException
	{
		JMSException exceptions = null;
		for (KMQTemporaryQueue tq : temporaryQueues)
		{
			try
			{
				tq.deleteInternal();
			}
			catch (KMQJMSException e)
			{
				exceptions = add(e, exceptions);
			}
		}
		// Cleared so that a later close does not revisit queues it has already handled.
		temporaryQueues.clear();
		for (QueueConsumerSession session : sessions)
		{
			try
			{
				session.close();
			}
			catch (JMSException e)
			{
				exceptions = add(e, exceptions);
			}
		}
		sessions.clear();
		try
		{
			// Runs after the sessions are closed, so the queue managers are disconnected only once
			// those sessions are done with them.
			qmFactory.disconnect();
		}
		catch (JMSException e)
		{
			exceptions = add(e, exceptions);
		}
		try
		{
			super.close();
		}
		catch (JMSException e)
		{
			exceptions = add(e, exceptions);
		}
		if (exceptions != null)
		{
			throw exceptions;
		}
	}
	
	void addTemporaryQueue(KMQTemporaryQueue tempQueue)
	{
		temporaryQueues.add(tempQueue);
	}

	Configuration getConfiguration()
	{
		return configuration;
	}

	void removeTemporaryQueue(KMQTemporaryQueue tempQueue)
	{
		temporaryQueues.remove(tempQueue);
	}

	private static JMSException add(JMSException newException, JMSException target)
	{
		if (target == null)
		{
			// The first failure stays the thrown exception: failures A, B and C give A, with B and
			// C as suppressed exceptions.
			return newException;
		}
		target.addSuppressed(newException);
		return target;
	}

	private Session createQueueReceiverSession() throws JMSException
	{
		// The inner session is always non-transacted AUTO_ACKNOWLEDGE, whatever mode the caller
		// asked for.
		QueueConsumerSession result = new QueueConsumerSession(
			qmFactory,
			super.createSession(false, Session.AUTO_ACKNOWLEDGE),
			this);

		// Registered so that close can shut it down along with the connection.
		sessions.add(result);
		return result;
	}

	QueueManagerFactory getQmFactory()
	{
		return qmFactory;
	}
}
