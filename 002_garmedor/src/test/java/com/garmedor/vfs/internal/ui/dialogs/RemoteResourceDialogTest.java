/*
 * Drives RemoteResourceDialog on a real SWT display against a local SFTP server that serves
 * shared/readme.txt from a temporary root. Each test queues its user steps with asyncExec and then
 * calls show, and the steps run while the dialog is open. Inside, they fill fields through
 * reflection, fire the events a click or a key press would, and end by pressing OK or Cancel so
 * that show returns. Values the steps see are saved in arrays and asserted only after show has
 * returned.
 */
package com.garmedor.vfs.internal.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.App;
import com.garmedor.Role;
import com.garmedor.UriInfo;
import com.garmedor.example.LocalSftpServer;
import com.garmedor.vfs.internal.Msg;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.deltopia.io.FileType;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opens the dialog on a display (Xvfb in CI) and works it as a user would. */
class RemoteResourceDialogTest
{
    /**
     * Holds the server's host key file next to the served tree.
     */
    @TempDir
    static Path root;
    static LocalSftpServer server;
    static Display display;

    @BeforeAll
    static void start() throws Exception
    {
        Files.createDirectories(root.resolve("shared"));
        Files.writeString(root.resolve("shared/readme.txt"), "remote text");
        server = new LocalSftpServer(root, root.resolve("hostkey.ser"));
        // Display.getDefault creates the display on this thread when none exists yet, so every
        // widget call in these tests runs on this one thread.
        display = Display.getDefault();
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.close();
        display.dispose();
    }

    /**
     * The dialog's widgets are private fields read by name, so renaming a field in the dialog
     * breaks these tests at run time rather than at compile time.
     */
    private static Object field(RemoteResourceDialog dialog, String name) throws Exception
    {
        final Field field = RemoteResourceDialog.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(dialog);
    }

    /**
     * Searches the widget tree depth first and returns the first button that passes the test, or
     * null when none does.
     */
    private static Button button(Control control, Predicate<Button> test)
    {
        if (control instanceof Button && test.test((Button) control))
            return (Button) control;
        if (control instanceof Composite)
            for (Control child : ((Composite) control).getChildren())
            {
                final Button found = button(child, test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Fills the fields for the local server, tests the connection and waits for its result. */
    private static void fillAndTest(RemoteResourceDialog dialog, String path, String expectedAlert) throws Exception
    {
        // The scheme goes through the combo's selection listener, as a click would. The text
        // fields are set directly, without firing key listeners, unlike in type.
        choose(dialog, "cbScheme", Msg.RemoteResourceDialog_scheme_sftp);
        ((Text) field(dialog, "txtHost")).setText("localhost");
        ((Text) field(dialog, "txtPort")).setText(String.valueOf(server.port()));
        ((Text) field(dialog, "txtUsername")).setText(LocalSftpServer.USER);
        ((Text) field(dialog, "txtPassword")).setText(LocalSftpServer.PASSWORD);
        ((Text) field(dialog, "txtPath")).setText(path);
        // The result of the connection test is not there at once, so the loop below keeps
        // dispatching events for up to 20 seconds until the alert contains the expected text.
        button(dialog.getShell(), b -> Msg.RemoteResourceDialog_testConnection.equals(b.getText()))
                .notifyListeners(SWT.Selection, new Event());
        final long end = System.currentTimeMillis() + 20_000;
        // readAndDispatch returns false only when no event is waiting, and only then does the loop
        // sleep for 10 ms, so queued work runs without delay.
        while ((dialog.alert() == null || !dialog.alert().getText().contains(expectedAlert)) && System.currentTimeMillis() < end)
            if (!display.readAndDispatch())
                Thread.sleep(10);
        // Only the alert's last line is compared, so any text above its final newline is ignored.
        // If the 20 seconds run out, this assertion reports what the alert said instead.
        assertEquals(expectedAlert, dialog.alert().getText().substring(dialog.alert().getText().lastIndexOf('\n') + 1));
    }

    /** Types into a field as a user does: its key listener runs, then the display runs what that queued. */
    private static void type(RemoteResourceDialog dialog, String name, String text) throws Exception
    {
        final Text field = (Text) field(dialog, name);
        field.setText(text);
        // An empty KeyDown event is enough to run the dialog's key listener. Draining the queue
        // until readAndDispatch returns false lets any validation that listener posted finish
        // before the caller reads the alert or the state of OK.
        field.notifyListeners(SWT.KeyDown, new Event());
        while (display.readAndDispatch())
        {
        }
    }

    /** Selects an item of a combo, or sets a check box, as a user's click does. */
    private static void choose(RemoteResourceDialog dialog, String name, String item) throws Exception
    {
        final Control control = (Control) field(dialog, name);
        if (control instanceof Combo)
            ((Combo) control).select(((Combo) control).indexOf(item));
        else
            ((Button) control).setSelection(true);
        // Setting a selection in code fires no event in SWT, so the Selection listeners are
        // notified by hand.
        control.notifyListeners(SWT.Selection, new Event());
    }

    private static Button dialogButton(RemoteResourceDialog dialog, String label)
    {
        return button(dialog.getShell(), b -> label.equals(b.getText()));
    }

    private UriInfo run(RemoteResourceDialog dialog, Runnable user)
    {
        // The steps wait in the queue until show's event loop dispatches them, by which time the
        // dialog's widgets exist.
        display.asyncExec(user);
        return dialog.show();
    }

    interface UserSteps
    {
        void run() throws Exception;
    }

    /**
     * Runnable cannot throw checked exceptions, so failures from reflection or sleep are wrapped
     * in an AssertionError.
     */
    private static Runnable steps(UserSteps steps)
    {
        return () -> {
            try
            {
                steps.run();
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        };
    }

    /** Connects a new dialog to the local server and chooses shared/readme.txt with OK. */
    private UriInfo chooseRemoteFile()
    {
        // A new PreferenceStore is empty, so each dialog starts without stored preferences.
        final RemoteResourceDialog dialog = new RemoteResourceDialog(new Role("Document"), true, true, new PreferenceStore());
        return run(dialog, steps(() -> {
            fillAndTest(dialog, "shared/readme.txt", "Connected to the sftp server.");
            dialogButton(dialog, IDialogConstants.OK_LABEL).notifyListeners(SWT.Selection, new Event());
        }));
    }

    @Test
    void connectsAndChoosesARemoteFile() throws Exception
    {
        final UriInfo chosen = chooseRemoteFile();
        assertEquals("sftp://localhost:" + server.port() + "/shared/readme.txt", chosen.uri());
        assertEquals(LocalSftpServer.USER, chosen.username());
        // The dialog's result goes straight to the factory, so it must carry the user name that
        // the factory requires for sftp.
        try (InputStream in = VfsResourceFactory.getInstance().resolve(chosen).file().createInputStream(false))
        {
            assertEquals("remote text", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void aPathThatDoesNotExistIsReportedAndOkIsRefused() throws Exception
    {
        final RemoteResourceDialog dialog = new RemoteResourceDialog(new Role("Document"), true, true, new PreferenceStore());
        // Starts as true, the opposite of the expected value, so the assertion also fails if the
        // step never reads the real state.
        final boolean[] okEnabled = { true };
        final UriInfo chosen = run(dialog, steps(() -> {
            // missing.txt does not exist, so the connection test ends with the invalid URI message
            // instead of the connected one.
            fillAndTest(dialog, "shared/missing.txt", Msg.RemoteResourceDialog_invalidUri);
            okEnabled[0] = dialogButton(dialog, IDialogConstants.OK_LABEL).isEnabled();
            dialogButton(dialog, IDialogConstants.CANCEL_LABEL).notifyListeners(SWT.Selection, new Event());
        }));
        assertFalse(okEnabled[0]);
        assertNull(chosen);
    }

    @Test
    void aPortOutOfRangeIsReportedUntilItIsCorrected() throws Exception
    {
        final RemoteResourceDialog dialog = new RemoteResourceDialog(new Role("Document"), true, true, new PreferenceStore());
        // Each slot starts as the opposite of its expected value, for the same reason as in the
        // test above.
        final boolean[] okEnabled = { true, false };
        final String[] alerts = new String[2];
        run(dialog, steps(() -> {
            // 99999 is above 65535, the highest TCP port, so the out-of-range message must still
            // be showing after the host field is typed and validated next.
            type(dialog, "txtPort", "99999");
            type(dialog, "txtHost", "localhost");
            alerts[0] = dialog.alert().getText();
            okEnabled[0] = dialogButton(dialog, IDialogConstants.OK_LABEL).isEnabled();
            type(dialog, "txtPort", "2222");
            // Once 2222 is typed the alert may no longer exist at all, hence the null check.
            alerts[1] = (dialog.alert() == null) ? null : dialog.alert().getText();
            okEnabled[1] = dialogButton(dialog, IDialogConstants.OK_LABEL).isEnabled();
            dialogButton(dialog, IDialogConstants.CANCEL_LABEL).notifyListeners(SWT.Selection, new Event());
        }));
        assertEquals(Msg.RemoteResourceDialog_portNumberOutOfRange, alerts[0]);
        assertFalse(okEnabled[0]);
        assertNull(alerts[1]);
        assertTrue(okEnabled[1]);
    }

    @Test
    void aRecordedChoiceIsOfferedAgainWithItsFields() throws Exception
    {
        final UriInfo chosen = chooseRemoteFile();
        // The choice goes into the application's session-wide recent list, which the next dialog
        // offers, and setMruUriInfo then makes it the selected entry.
        App.instance().sessionBoss().addRecentUriInfo(chosen);

        final RemoteResourceDialog dialog = new RemoteResourceDialog(new Role("Document"), true, true, new PreferenceStore());
        dialog.setMruUriInfo(chosen);
        final String[] shown = new String[5];
        final UriInfo again = run(dialog, steps(() -> {
            shown[0] = ((Combo) field(dialog, "cbRecent")).getText();
            int i = 1;
            for (String name : new String[] { "txtHost", "txtPort", "txtUsername", "txtPassword" })
                shown[i++] = ((Text) field(dialog, name)).getText();
            dialogButton(dialog, IDialogConstants.OK_LABEL).notifyListeners(SWT.Selection, new Event());
        }));
        // The password field must be refilled too, so the recorded UriInfo keeps the password
        // along with the user name.
        assertArrayEquals(new String[] { chosen.uri(), "localhost", String.valueOf(server.port()), LocalSftpServer.USER,
                LocalSftpServer.PASSWORD }, shown);
        assertEquals(chosen.uri(), again.uri());
    }

    @Test
    void aLoadedEntryBringsItsSchemeAndUserAndAnonymousSendsNoUser() throws Exception
    {
        final UriInfo recent = new UriInfo("sftp://localhost:" + server.port() + "/shared/readme.txt", FileType.FILE,
                LocalSftpServer.USER, LocalSftpServer.PASSWORD, null);
        App.instance().sessionBoss().addRecentUriInfo(recent);
        final RemoteResourceDialog dialog = new RemoteResourceDialog(new Role("Document"), true, true, new PreferenceStore());
        final boolean[] loaded = new boolean[3];
        final UriInfo chosen = run(dialog, steps(() -> {
            // ftp and anonymous are chosen first, so loading the sftp entry has to switch both
            // back. The expected values show that the entry's user turns anonymous off and enables
            // the user field.
            choose(dialog, "cbScheme", Msg.RemoteResourceDialog_scheme_ftp);
            choose(dialog, "btnAnonym", null);
            choose(dialog, "cbRecent", recent.uri());
            loaded[0] = ((Button) field(dialog, "btnAnonym")).getSelection();
            loaded[1] = ((Text) field(dialog, "txtUsername")).isEnabled();
            // exclude false means the SSH tool bar takes part in the layout and shows.
            loaded[2] = ((GridData) ((ToolBar) field(dialog, "tbSsh")).getLayoutData()).exclude;
            // Turning anonymous on again after the load makes the result carry an empty user name
            // and password, although the entry had both.
            choose(dialog, "btnAnonym", null);
            dialogButton(dialog, IDialogConstants.OK_LABEL).notifyListeners(SWT.Selection, new Event());
        }));
        // the SSH tool bar shows for the loaded sftp entry
        assertArrayEquals(new boolean[] { false, true, false }, loaded);
        assertEquals("", chosen.username());
        assertEquals("", chosen.password());
    }
}
