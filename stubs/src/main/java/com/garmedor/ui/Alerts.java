/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.ui;

public final class Alerts
{
    private Alerts()
    {
    }

    /** The message of an error, followed by the messages of its causes that add to it. */
    public static String fetchErrorMessage(Throwable error)
    {
        final StringBuilder message = new StringBuilder(String.valueOf(error.getMessage()));
        for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause())
            if (cause.getMessage() != null && message.indexOf(cause.getMessage()) < 0)
                message.append(": ").append(cause.getMessage());
        return message.toString();
    }
}
