/*
 * Presents an MQMessage as a JMS MapMessage that holds no map entries. Each getter returns its
 * type's default whatever the name: false, 0 or null. Each setter returns without storing
 * anything. itemExists always answers false and getMapNames returns null.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQMessage;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;

class KMQMapMessage extends KMQMessage implements MapMessage
{
	protected KMQMapMessage(MQMessage mqMessage)
	{
		super(mqMessage);
	}

	@Override
	public boolean getBoolean(String name) throws JMSException
	{
		// Setters store nothing, so a value set under a name is never read back; this returns
		// false for every name.
		return false;
	}

	@Override
	public byte getByte(String name) throws JMSException
	{
		return 0;
	}

	@Override
	public short getShort(String name) throws JMSException
	{
		return 0;
	}

	@Override
	public char getChar(String name) throws JMSException
	{
		return 0;
	}

	@Override
	public int getInt(String name) throws JMSException
	{
		return 0;
	}

	@Override
	public long getLong(String name) throws JMSException
	{
		return 0;
	}

	@Override
	public float getFloat(String name) throws JMSException
	{
		return 0;
	}

	@Override
	public double getDouble(String name) throws JMSException
	{
		return 0;
	}

	@Override
	public String getString(String name) throws JMSException
	{
		// Returns null for every name, including names passed to setString.
		return null;
	}

	@Override
	public byte[] getBytes(String name) throws JMSException
	{
		return null;
	}

	@Override
	public Object getObject(String name) throws JMSException
	{
		return null;
	}

	@Override
	public Enumeration<?> getMapNames() throws JMSException
	{
		// Returns null rather than an empty Enumeration, so a caller that iterates must check for
		// null first.
		return null;
	}

	/**
	 * Each setter below ignores its arguments and leaves the message unchanged, and none of them
	 * throws.
	 */
	@Override
	public void setBoolean(String name, boolean value) throws JMSException
	{
	}

	@Override
	public void setByte(String name, byte value) throws JMSException
	{
	}

	@Override
	public void setShort(String name, short value) throws JMSException
	{
	}

	@Override
	public void setChar(String name, char value) throws JMSException
	{
	}

	@Override
	public void setInt(String name, int value) throws JMSException
	{
	}

	@Override
	public void setLong(String name, long value) throws JMSException
	{
	}

	@Override
	public void setFloat(String name, float value) throws JMSException
	{
	}

	@Override
	public void setDouble(String name, double value) throws JMSException
	{
	}

	@Override
	public void setString(String name, String value) throws JMSException
	{
	}

	@Override
	public void setBytes(String name, byte[] value) throws JMSException
	{
	}

	@Override
	public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
	{
	}

	@Override
	public void setObject(String name, Object value) throws JMSException
	{
	}

	@Override
	public boolean itemExists(String name) throws JMSException
	{
		// Always false, matching the getters, which find no entries.
		return false;
	}
}
