/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public final class DialogUtil
{
    private DialogUtil()
    {
    }

    /** A composite in a grid of the given columns, laid out in its parent with the GridData style. */
    public static Composite createComposite(Composite parent, int columns, int gridDataStyle, boolean equalWidth)
    {
        final Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(columns, equalWidth);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(gridDataStyle));
        return composite;
    }

    /** An empty line across the parent's grid. */
    public static void insertSpace(Composite parent, boolean fill)
    {
        final Label space = new Label(parent, SWT.NONE);
        final GridData data = new GridData(fill ? GridData.FILL_HORIZONTAL : GridData.BEGINNING);
        data.heightHint = 4;
        space.setLayoutData(data);
    }

    /** Leaves the control out of the tab order of its parent. */
    public static void removeControlFromTabOrder(Control control, Composite composite)
    {
        final List<Control> tabs = new ArrayList<>(Arrays.asList(control.getParent().getTabList()));
        tabs.remove(control);
        control.getParent().setTabList(tabs.toArray(new Control[0]));
    }
}
