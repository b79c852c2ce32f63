/*
 * Maps an FTP listing to VfsFile attribute values without a network. An FTP provider is registered
 * whose file systems talk to a client that answers every listing with the same three unix lines.
 * Each resolved name is looked up through that client, and the test compares the attributes of a
 * plain file, a directory and a symbolic link.
 */
package com.garmedor.vfs.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.provider.ftp.FtpClient;
import org.apache.commons.vfs2.provider.ftp.FtpFileProvider;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystem;
import org.junit.jupiter.api.Test;

/** Maps the permissions of an FTP listing, served by a client that answers from a fixed unix listing. */
class FtpPermissionsTest
{
    /**
     * Every path gets this same listing, whatever folder is asked for. The three entries differ in
     * type, as a file, a directory and a link, and each has its own permissions.
     */
    private static final String[] LISTING = {
        "-rwxr-x---   1 user group   5 Jan 01  2020 script.sh",
        "drwxr-xr-x   2 user group 4096 Jan 01  2020 docs",
        "lrwxrwxrwx   1 user group   9 Jan 01  2020 latest -> script.sh",
    };

    /**
     * Only listFiles, isConnected, disconnect, getReplyString and hasFeature answer. Every other
     * operation throws UnsupportedOperationException, so resolving a file or reading its
     * attributes must not transfer, change or delete anything.
     */
    private static final class ListingClient implements FtpClient
    {
        public FTPFile[] listFiles(String path)
        {
            // The Commons Net unix parser turns each line into an FTPFile with its type, its
            // permissions and, for the link, its target, much as a real server reply would.
            final UnixFTPEntryParser parser = new UnixFTPEntryParser();
            return Arrays.stream(LISTING).map(parser::parseFTPEntry).toArray(FTPFile[]::new);
        }
        public boolean isConnected() { return true; }
        public boolean abort() { throw new UnsupportedOperationException(); }
        public OutputStream appendFileStream(String relPath) { throw new UnsupportedOperationException(); }
        public boolean completePendingCommand() { throw new UnsupportedOperationException(); }
        public boolean deleteFile(String relPath) { throw new UnsupportedOperationException(); }
        public void disconnect() { }
        public String getReplyString() { return ""; }
        public boolean hasFeature(String feature) { return false; }
        public boolean makeDirectory(String relPath) { throw new UnsupportedOperationException(); }
        public boolean removeDirectory(String relPath) { throw new UnsupportedOperationException(); }
        public boolean rename(String oldName, String newName) { throw new UnsupportedOperationException(); }
        public InputStream retrieveFileStream(String relPath) { throw new UnsupportedOperationException(); }
        public InputStream retrieveFileStream(String relPath, long restartOffset) { throw new UnsupportedOperationException(); }
        public OutputStream storeFileStream(String relPath) { throw new UnsupportedOperationException(); }
    }

    @Test
    void unixPermissionsDirectoryAndLinkFlags() throws Exception
    {
        final DefaultFileSystemManager manager = new DefaultFileSystemManager();
        // Overriding doCreateFileSystem swaps in the fixed client, while the rest of the provider,
        // including name parsing, stays as the library has it.
        manager.addProvider("ftp", new FtpFileProvider()
        {
            @Override
            protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions options)
            {
                return new FtpFileSystem((GenericFileName) name, new ListingClient(), options);
            }
        });
        // init is called after the provider is added and before any resolveFile.
        manager.init();
        // The same value is expected over SFTP in VfsJobsTest for a file with rwxr-x---, and
        // 0x16F0001 for a folder with rwxr-xr-x, so FTP and SFTP must share one mapping.
        assertEquals(0x2F0000, new VfsFile(manager.resolveFile("ftp://localhost/script.sh")).attributes());
        assertEquals(0x16F0001, new VfsFile(manager.resolveFile("ftp://localhost/docs")).attributes());
        // The link entry's lrwxrwxrwx gives a third value, different from that of its target
        // script.sh.
        assertEquals(0x1FF0040, new VfsFile(manager.resolveFile("ftp://localhost/latest")).attributes());
        manager.close();
    }
}
