/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia;

public final class ObjectUtil
{
    private ObjectUtil()
    {
    }

    public static boolean areEqual(Object a, Object b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
