/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.ui;

public final class UIMsg
{
    public static final String FileDialog_delimiter = "&Line delimiter:";
    public static final String FileDialog_encoding = "&Encoding:";

    private UIMsg()
    {
    }
}
