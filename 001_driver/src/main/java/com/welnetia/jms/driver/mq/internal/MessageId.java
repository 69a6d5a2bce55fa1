/*
 * Wraps a raw MQ message id so it can act as a set or map key, comparing and hashing by byte
 * content and printing as ID: followed by hex.
 */
package com.welnetia.jms.driver.mq.internal;

import java.util.Arrays;

import org.agrona.BitUtil;

class MessageId {

    private static final ThreadLocal<MessageId> MESSAGE_ID_HOLDER = new ThreadLocal<MessageId>() {
        @Override
        protected MessageId initialValue() {
            return new MessageId();
        }
    };

    /**
     * Returns this thread's single reused instance, which the next wrap on the same thread
     * overwrites, so it suits only lookups such as a removal and must not be stored.
     */
    static MessageId wrap(byte[] id) {
        return MESSAGE_ID_HOLDER.get().wrap0(id);
    }

    byte[] id;

    MessageId(byte[] id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj != null) && (obj instanceof MessageId)) {
            MessageId that = (MessageId)obj;
            return Arrays.equals(this.id, that.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.id);
    }

    @Override
    public String toString() {
        return "ID:" + BitUtil.toHex(id);
    }

    private MessageId() {
    }

    private MessageId wrap0(byte[] id) {
        this.id = id;
        return this;
    }

}
