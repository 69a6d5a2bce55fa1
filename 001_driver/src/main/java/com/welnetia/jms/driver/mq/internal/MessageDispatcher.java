/*
 * Callback through which readers hand a consumer a message with its MQ id.
 */
package com.welnetia.jms.driver.mq.internal;

import javax.jms.Message;

public interface MessageDispatcher {

    void dispatchMessage(Message message, MessageId messageId);

}
