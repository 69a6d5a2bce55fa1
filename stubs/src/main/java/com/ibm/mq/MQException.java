package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

/**
 * Stand-in for the IBM MQ exception, thrown by the in-memory queue manager of stubs/: a completion
 * code and a reason code.
 */
public class MQException extends Exception
{
    public static final int MQRC_CONNECTION_BROKEN = MQConstants.MQRC_CONNECTION_BROKEN;
    public static final int MQRC_NO_MSG_AVAILABLE = MQConstants.MQRC_NO_MSG_AVAILABLE;

    public int completionCode;
    public int reasonCode;

    public MQException(int completionCode, int reasonCode)
    {
        super(String.format("completion code %d, reason %d (%s)", completionCode, reasonCode,
            MQConstants.lookupReasonCode(reasonCode)));
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }

    public int getReason()
    {
        return reasonCode;
    }
}
