/*
 * Shows one masked text field for the passphrase of an SSH key and keeps what was typed only when
 * OK is pressed. A caller may preset a value with setPassphrase before opening the dialog, and
 * reads getPassphrase after it closes.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import com.garmedor.vfs.internal.Msg;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the passphrase of an SSH key.
 */
public class PassphraseDialog extends Dialog
{
    private Text txtPassphrase;
    /**
     * Empty by default, so a dialog that is cancelled without any earlier set gives an empty
     * string rather than null.
     */
    private String passphrase = "";

    public PassphraseDialog(Shell parent)
    {
        super(parent);
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        // The title reuses the passphrase action label with its mnemonic ampersand and its
        // trailing ellipsis stripped, since a shell title shows neither.
        newShell.setText(Msg.RemoteResourceDialog_specifyPassphrase.replace("&", "").replace("...", ""));
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        final Composite contents = (Composite) super.createDialogArea(parent);
        txtPassphrase = new Text(contents, SWT.BORDER | SWT.PASSWORD);
        txtPassphrase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtPassphrase.setText(passphrase);
        return contents;
    }

    @Override
    protected void okPressed()
    {
        // Read before super.okPressed closes the dialog and disposes the field; Cancel skips this
        // step, so the earlier value stays.
        passphrase = txtPassphrase.getText();
        super.okPressed();
    }

    public String getPassphrase()
    {
        return passphrase;
    }

    public void setPassphrase(String passphrase)
    {
        this.passphrase = passphrase;
    }
}
