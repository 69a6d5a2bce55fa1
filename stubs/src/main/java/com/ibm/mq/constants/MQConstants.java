package com.ibm.mq.constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the IBM MQ constants: the values that the project and the in-memory queue manager
 * of stubs/ use, and the lookup of a constant's name by its value.
 */
public final class MQConstants
{
    public static final int MQGMO_NO_WAIT = 0x0;
    public static final int MQGMO_WAIT = 0x1;
    public static final int MQGMO_SYNCPOINT = 0x2;
    public static final int MQGMO_NO_SYNCPOINT = 0x4;
    public static final int MQGMO_BROWSE_FIRST = 0x10;
    public static final int MQGMO_BROWSE_NEXT = 0x20;
    public static final int MQGMO_ACCEPT_TRUNCATED_MSG = 0x40;
    public static final int MQGMO_MARK_BROWSE_HANDLE = 0x100000;
    public static final int MQGMO_MARK_BROWSE_CO_OP = 0x200000;
    public static final int MQGMO_UNMARKED_BROWSE_MSG = 0x1000000;
    public static final int MQGMO_PROPERTIES_IN_HANDLE = 0x8000000;

    public static final int MQOO_INPUT_SHARED = 0x2;
    public static final int MQOO_BROWSE = 0x8;
    public static final int MQOO_OUTPUT = 0x10;
    public static final int MQOO_INQUIRE = 0x20;
    public static final int MQOO_FAIL_IF_QUIESCING = 0x2000;
    public static final int MQOO_CO_OP = 0x20000;
    public static final int MQOO_NO_READ_AHEAD = 0x80000;
    public static final int MQOO_READ_AHEAD = 0x100000;

    public static final int MQMO_MATCH_MSG_ID = 0x1;

    public static final int MQPER_NOT_PERSISTENT = 0;
    public static final int MQPER_PERSISTENT = 1;

    public static final int MQCC_OK = 0;
    public static final int MQCC_WARNING = 1;
    public static final int MQCC_FAILED = 2;

    public static final int MQRC_CONNECTION_BROKEN = 2009;
    public static final int MQRC_HCONN_ERROR = 2018;
    public static final int MQRC_HOBJ_ERROR = 2019;
    public static final int MQRC_NO_MSG_AVAILABLE = 2033;
    public static final int MQRC_TRUNCATED_MSG_ACCEPTED = 2079;
    public static final int MQRC_TRUNCATED_MSG_FAILED = 2080;
    public static final int MQRC_PROPERTY_NOT_AVAILABLE = 2471;
    public static final int MQRC_PROPERTY_TYPE_ERROR = 2473;

    public static final String MQFMT_NONE = "        ";
    public static final String MQFMT_STRING = "MQSTR   ";

    private MQConstants()
    {
    }

    /**
     * The name of the MQRC_ constant with that value, or null.
     */
    public static String lookupReasonCode(int reasonCode)
    {
        // Only the constants declared in this stub can be found, so any other reason code gives
        // null where the IBM MQ class would name it.
        return lookup(reasonCode, "MQRC_.*");
    }

    /**
     * The name of the int constant matching the pattern with that value, or null.
     */
    public static String lookup(int value, String nameRegex)
    {
        for (Field field : MQConstants.class.getFields())
        {
            try
            {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                    && field.getName().matches(nameRegex) && field.getInt(null) == value)
                {
                    return field.getName();
                }
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
