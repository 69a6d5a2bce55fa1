/*
 * Declares an empty public class with no fields or methods.
 */
package com.welnetia.jms.performance.driver;

public class Util {
}
