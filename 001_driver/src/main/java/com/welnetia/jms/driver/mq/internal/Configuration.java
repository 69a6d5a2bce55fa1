/*
 * Holds the IBM MQ connection factory and the driver configuration together; KMQConnection builds
 * both its JMS connection and its QueueManagerFactory from the IBM factory.
 */
package com.welnetia.jms.driver.mq.internal;

import com.ibm.mq.jms.MQConnectionFactory;
import com.welnetia.jms.driver.mq.MQDriverConfiguration;

public class Configuration
{
	private final MQConnectionFactory ibmFactory;
	private final MQDriverConfiguration driverConfiguration;

	public Configuration (MQConnectionFactory ibmFactory, MQDriverConfiguration driverConfiguration)
	{
		this.ibmFactory = ibmFactory;
		this.driverConfiguration = driverConfiguration;
	}
	
	public MQConnectionFactory getIbmFactory()
	{
		return ibmFactory;
	}
	
	public MQDriverConfiguration getDriverConfiguration()
	{
		return driverConfiguration;
	}
}
