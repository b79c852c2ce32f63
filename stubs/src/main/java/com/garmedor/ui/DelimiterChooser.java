/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** A combo of line delimiters; its first item keeps the document's own delimiter. */
public class DelimiterChooser
{
    private static final String[] NAMES = { "Default", "Unix (LF)", "Windows (CR LF)", "Classic Mac (CR)" };
    private static final String[] DELIMITERS = { null, "\n", "\r\n", "\r" };
    private final Combo combo;

    public DelimiterChooser(Composite parent, int style, boolean showDetect, boolean showDefault, IPreferenceStore prefs)
    {
        combo = new Combo(parent, style);
        combo.setItems(NAMES);
        combo.select(0);
    }

    public void setLayoutData(Object layoutData)
    {
        combo.setLayoutData(layoutData);
    }

    public String getSelectedLineDelimiter()
    {
        return DELIMITERS[Math.max(combo.getSelectionIndex(), 0)];
    }

    public void setSelectedDelimiter(String delimiter)
    {
        for (int i = 1; i < DELIMITERS.length; i++)
            if (DELIMITERS[i].equals(delimiter))
                combo.select(i);
    }
}
