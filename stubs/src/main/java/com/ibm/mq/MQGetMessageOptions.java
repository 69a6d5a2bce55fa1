package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

/**
 * Stand-in for the IBM MQ get-message options, read by the in-memory queue manager of stubs/.
 */
public class MQGetMessageOptions
{
    public int options = MQConstants.MQGMO_NO_WAIT;
    /**
     * Matches by message id only; IBM MQ defaults to message and correlation id.
     */
    public int matchOptions = MQConstants.MQMO_MATCH_MSG_ID;
    /** Milliseconds to wait with MQGMO_WAIT; -1 waits without limit. */
    public int waitInterval;

    public MQGetMessageOptions()
    {
    }

    public MQGetMessageOptions(boolean noDefaults)
    {
    }
}
