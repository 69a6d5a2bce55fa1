/*
 * Holds the driver's two named SLF4J loggers, one general and one for performance output, as
 * static instances returned by the two getters.
 */
package com.welnetia.jms.driver.mq.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerUtil {

    private static final Logger LOGGER =  
            LoggerFactory.getLogger("service.ibmmq.driver");
    private static final Logger PERFORMANCE_LOGGER =
            LoggerFactory.getLogger("service.ibmmq.performance");
    
    public static Logger getLogger() {
        return LOGGER;
    }

    public static Logger getPerformanceLogger() {
        return PERFORMANCE_LOGGER;
    }
}
