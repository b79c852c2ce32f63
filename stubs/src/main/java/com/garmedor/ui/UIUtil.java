/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class UIUtil
{
    private UIUtil()
    {
    }

    /** The active shell of the display, or null when none is active. */
    public static Shell getActiveWindowShell()
    {
        return Display.getDefault().getActiveShell();
    }

    /** The width in pixels of the text in the control's font. */
    public static int stringExtent(String text, Control control)
    {
        final GC gc = new GC(control);
        try
        {
            return gc.stringExtent(text).x;
        }
        finally
        {
            gc.dispose();
        }
    }

    /** The host's help system is not here; the id is kept on the shell. */
    public static void setHelpContextId(Shell shell, String contextId)
    {
        shell.setData("helpContextId", contextId);
    }

    /** Keeps the dialog from being made smaller than its contents need. */
    public static void enforceMinDialogSize(Shell shell)
    {
        shell.setMinimumSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }
}
