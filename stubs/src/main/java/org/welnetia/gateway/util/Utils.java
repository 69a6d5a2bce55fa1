package org.welnetia.gateway.util;

import org.agrona.BitUtil;

/**
 * Stand-in for the maker's hex utilities, which cannot be had: hands on to agrona's BitUtil.
 */
public final class Utils
{
    private Utils()
    {
    }

    public static byte[] fromHex(String hex)
    {
        return BitUtil.fromHex(hex);
    }

    public static String toHex(byte[] bytes)
    {
        return BitUtil.toHex(bytes);
    }
}
