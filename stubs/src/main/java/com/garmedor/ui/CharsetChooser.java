/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.ui;

import java.nio.charset.Charset;
import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/** A combo of the platform's charsets; its first item is the default encoding of the locale. */
public class CharsetChooser
{
    private final Combo combo;
    private Locale locale = Locale.getDefault();

    public CharsetChooser(Composite parent, int style, boolean showDetect, boolean open, IPreferenceStore prefs)
    {
        combo = new Combo(parent, style);
        combo.add("Default (" + locale.getDisplayName() + ")");
        for (String name : Charset.availableCharsets().keySet())
            combo.add(name);
        combo.select(0);
    }

    public void setLayoutData(Object layoutData)
    {
        combo.setLayoutData(layoutData);
    }

    public boolean isCharsetSelected()
    {
        return combo.getSelectionIndex() != 0;
    }

    public String getSelectedCharset(boolean canonical)
    {
        return isCharsetSelected() ? combo.getText() : null;
    }

    public Locale getSelectedLocale()
    {
        return isCharsetSelected() ? null : locale;
    }

    public void setSelectedCharset(String charset)
    {
        final int index = combo.indexOf(charset);
        combo.select(Math.max(index, 0));
    }

    public void setSelectedLocale(Locale locale)
    {
        this.locale = locale;
        combo.setItem(0, "Default (" + locale.getDisplayName() + ")");
        combo.select(0);
    }
}
