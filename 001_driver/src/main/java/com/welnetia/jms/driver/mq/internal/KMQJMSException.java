/*
 * A JMSException built from an MQException or an IOException, which keeps the original as the
 * linked exception. For MQ errors, the message gives both numeric codes with their constant names
 * looked up.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.MQException;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;

import javax.jms.JMSException;

class KMQJMSException extends JMSException
{
	private static final long serialVersionUID = -3936481651913186469L;

	KMQJMSException(MQException e)
	{
		super(String.format("An IBM MQException occured with completion code %d: %s, reason code %d: %s",
				e.completionCode, lookupCompCode(e.completionCode), e.reasonCode, MQConstants.lookupReasonCode(e.reasonCode)));
		this.setLinkedException(e);
	}

	public KMQJMSException(IOException e)
	{
		super(e.getMessage());
		this.setLinkedException(e);
	}
	
	private static String lookupCompCode(int completionCode)
	{
		// Finds the name of the completion code among the constants that match the MQCC_ prefix.
		return MQConstants.lookup(completionCode, "MQCC_.*");
	}
}
