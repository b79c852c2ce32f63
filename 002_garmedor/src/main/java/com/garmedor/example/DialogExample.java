/*
 * Writes a readme under target and serves it over an embedded SFTP server. It then loops: each
 * pass builds a new dialog, seeds it with the last chosen location and waits for the user. A
 * chosen location is opened through VfsResourceFactory and read in its own charset, then recorded
 * as recent. A null result from show() ends the loop, after which the SWT display is disposed and
 * the server stopped.
 */
package com.garmedor.example;

import com.garmedor.App;
import com.garmedor.Role;
import com.garmedor.UriInfo;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.garmedor.vfs.internal.ui.dialogs.RemoteResourceDialog;
import com.deltopia.io.UriInfoKey;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Display;

/**
 * Does the host's part for the remote resource dialog: opens it for a local SFTP server, prints the
 * first lines of the file that the user chooses in the chosen encoding, records that location in the
 * session and opens the dialog again with it, until the user cancels.
 */
public final class DialogExample
{
    public static void main(String[] args) throws Exception
    {
        final Path target = Paths.get(args.length > 0 ? args[0] : "target").toAbsolutePath();
        // The server root is sftp-root, the parent of shared, so clients see the file as
        // shared/readme.txt.
        final Path shared = Files.createDirectories(target.resolve("sftp-root/shared"));
        Files.writeString(shared.resolve("readme.txt"), "served over SFTP\nsecond line\n");

        try (LocalSftpServer server = new LocalSftpServer(shared.getParent(), target.resolve("sftp-hostkey.ser")))
        {
            System.out.println("SFTP server: host localhost, port " + server.port() + ", user " + LocalSftpServer.USER
                    + ", password " + LocalSftpServer.PASSWORD + ", file shared/readme.txt");
            // The SWT display must exist on this thread before any dialog opens.
            final Display display = Display.getDefault();
            // One preference store under target is handed to every dialog built in the loop.
            final PreferenceStore prefs = new PreferenceStore(target.resolve("dialog.prefs").toString());
            UriInfo chosen = null;
            while (true)
            {
                final RemoteResourceDialog dialog = new RemoteResourceDialog(new Role("Document"), true, true, prefs);
                // Seeds the new dialog with the previous choice; the first pass has none.
                if (chosen != null)
                    dialog.setMruUriInfo(chosen);
                final UriInfo next = dialog.show();
                if (next == null)
                {
                    System.out.println((chosen == null) ? "Nothing was chosen." : "Nothing more was chosen.");
                    break;
                }
                chosen = next;
                System.out.println("Chosen: " + chosen.uri());
                // The charset comes from the chosen location's CHARSET property, and UTF-8 is used
                // when it carries none.
                final Charset charset = Charset.forName((String) chosen.property(UriInfoKey.CHARSET, "UTF-8"));
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(VfsResourceFactory.getInstance()
                        .resolve(chosen).file().createInputStream(false), charset)))
                {
                    // Prints at most five lines, however long the file is.
                    reader.lines().limit(5).forEach(System.out::println);
                }
                // Recorded only after the file was read without an exception.
                App.instance().sessionBoss().addRecentUriInfo(chosen);
            }
            display.dispose();
        }
    }

    private DialogExample()
    {
    }
}
