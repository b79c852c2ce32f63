/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia;

public final class StringUtil
{
    private StringUtil()
    {
    }

    public static boolean isEmpty(String s)
    {
        return (s == null) || s.isEmpty();
    }

    /** The string, or "" for null. */
    public static String getSafeString(String s)
    {
        return (s == null) ? "" : s;
    }
}
