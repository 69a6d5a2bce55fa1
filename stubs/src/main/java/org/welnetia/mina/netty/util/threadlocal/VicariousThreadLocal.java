package org.welnetia.mina.netty.util.threadlocal;

/**
 * Stand-in for the maker's thread local, which cannot be had: a plain ThreadLocal.
 */
public class VicariousThreadLocal<T> extends ThreadLocal<T>
{
}
