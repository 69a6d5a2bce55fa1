/*
 * Static helpers that write messages, blank lines and stack traces to standard output, one
 * overload formatting through String.format.
 */
package com.welnetia.jms.performance.driver;

public class Logger {

    public static void log() {
        System.out.println();
    }

    public static void log(Throwable t) {
        t.printStackTrace(System.out);
    }

    public static void log(String s) {
        System.out.println(s);
    }

    public static void log(String format, Object ... values) {
        System.out.println(String.format(format, values));
    }

}
