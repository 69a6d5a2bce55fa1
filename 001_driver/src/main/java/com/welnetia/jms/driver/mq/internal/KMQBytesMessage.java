/*
 * Presents an MQMessage body as a JMS BytesMessage that can only be read whole. The data offset
 * captured at construction marks where the body starts. getBodyLength and the single-array
 * readBytes both measure from that point. Every typed read, the length-limited readBytes, every
 * write and reset throw UnsupportedOperationException, and clearBody is left to KMQMessage.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQMessage;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class KMQBytesMessage extends KMQMessage implements BytesMessage
{
	/**
	 * Captured once because readBytes moves the message's data offset; later calls then still
	 * measure and read from the body start.
	 */
	private final int initialDataOffset;

	protected KMQBytesMessage(MQMessage mqMessage) throws KMQJMSException
	{
		super(mqMessage);
		try
		{
			// The IOException is wrapped so callers only have to handle JMSException.
			initialDataOffset = mqMessage.getDataOffset();
		}
		catch (IOException e)
		{
			throw new KMQJMSException(e);
		}
	}

	@Override
	public void clearBody() throws JMSException
	{
		// Adds nothing of its own; the body is cleared by KMQMessage.
		super.clearBody();
	}

	@Override
	public long getBodyLength() throws JMSException
	{
		try
		{
			// With a 120-byte message whose body starts at offset 20, the body length is 100.
			return message.getMessageLength() - initialDataOffset;
		} catch (IOException e)
		{
			throw new KMQJMSException(e);
		}
	}

	@Override
	public int readBytes(byte[] value) throws JMSException
	{
		try
		{
			// Rewinds to the body start on each call, so two calls in a row return the same
			// leading bytes rather than continuing through the body.
			message.setDataOffset(initialDataOffset);
			// Reads the shorter of body length and array length. Example: a 10-byte body read
			// into a 4-byte array returns 4, and into a 16-byte array 10.
			int length = (int) Math.min(getBodyLength(), value.length);
			message.readFully(value, 0, length);
			return length;
		} catch (IOException e)
		{
			throw new KMQJMSException(e);
		}
	}

	/**
	 * None of the typed read methods below touch the message; each throws as soon as it is called.
	 */
	@Override
	public boolean readBoolean() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public byte readByte() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int readUnsignedByte() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public short readShort() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int readUnsignedShort() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public char readChar() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int readInt() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public long readLong() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public float readFloat() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public double readDouble() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String readUTF() throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Unlike readBytes(byte[]), this overload throws, so callers must read through the
	 * one-argument form.
	 */
	@Override
	public int readBytes(byte[] value, int length) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Every write method throws, so the body can't be changed through this class.
	 */
	@Override
	public void writeBoolean(boolean value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeByte(byte value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeShort(short value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeChar(char value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeInt(int value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeLong(long value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeFloat(float value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeDouble(double value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeUTF(String value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeBytes(byte[] value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeBytes(byte[] value, int offset, int length) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeObject(Object value) throws JMSException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws; the single-array readBytes rewinds by itself, so no reset is needed before reading
	 * again.
	 */
	@Override
	public void reset() throws JMSException
	{
		throw new UnsupportedOperationException();
	}
}
