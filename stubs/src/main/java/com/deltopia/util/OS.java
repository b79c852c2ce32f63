/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia.util;

public final class OS
{
    public static final boolean OSX = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    private OS()
    {
    }
}
