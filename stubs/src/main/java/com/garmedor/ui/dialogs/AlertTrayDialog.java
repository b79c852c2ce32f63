/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.ui.dialogs;

import com.garmedor.ui.IAlert;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A tray dialog with an alert line above its buttons. Alert types: 0 none, 1 error, 2 information;
 * while an error shows, the OK button is disabled.
 */
public abstract class AlertTrayDialog extends TrayDialog
{
    private Label alertLabel;
    private int alertType;

    protected AlertTrayDialog(Shell shell)
    {
        super(shell);
    }

    @Override
    protected Control createButtonBar(Composite parent)
    {
        alertLabel = new Label(parent, SWT.WRAP);
        alertLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        final Control buttonBar = super.createButtonBar(parent);
        updateOkButton();
        return buttonBar;
    }

    /**
     * Shows a message, after the one shown when append is set, unless the alert shows it already; an
     * empty message clears the alert.
     */
    public void showAlert(boolean append, String message, int type)
    {
        if (alertLabel == null || alertLabel.isDisposed())
            return;
        final String old = alertLabel.getText();
        final boolean empty = (message == null) || message.isEmpty();
        if (append && !empty && type == alertType && Arrays.asList(old.split("\n")).contains(message))
            return;
        alertLabel.setText(empty ? "" : (append && !old.isEmpty() && type == alertType) ? old + "\n" + message : message);
        alertType = empty ? 0 : type;
        alertLabel.setForeground(alertLabel.getDisplay().getSystemColor((alertType == 1) ? SWT.COLOR_RED : SWT.COLOR_WIDGET_FOREGROUND));
        alertLabel.getParent().layout(true, true);
        updateOkButton();
    }

    /** The alert that shows, or null. */
    public IAlert alert()
    {
        if (alertLabel == null || alertLabel.isDisposed() || alertLabel.getText().isEmpty())
            return null;
        final String text = alertLabel.getText();
        return () -> text;
    }

    private void updateOkButton()
    {
        final Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null)
            ok.setEnabled(alertType != 1);
    }
}
