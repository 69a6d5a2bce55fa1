package com.welnetia.jms.driver.mq.internal;

import java.util.Properties;

/**
 * Internal tuning settings, read from system properties with a default.
 */
enum InternalSystemProperty
{
    /**
     * Capacity of each reader's command and worker queues.
     */
    COMMAND_QUEUE_SIZE("kmq.command.queue.size", 1024);

    private final String name;
    private final int defaultValue;

    InternalSystemProperty(String name, int defaultValue)
    {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * Unset means the default; a set value is trimmed and must parse as an int, otherwise
     * NumberFormatException is thrown.
     */
    int getIntProperty(Properties properties)
    {
        String value = properties.getProperty(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
