/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.ui;

import org.eclipse.swt.widgets.Control;

public final class ControlUtil
{
    private ControlUtil()
    {
    }

    public static void enableControls(Control[] controls, boolean enabled)
    {
        for (Control control : controls)
            control.setEnabled(enabled);
    }
}
