/*
 * Stand-in for the host's own Commons VFS 2 build, whose FTP file object gives the FTP listing
 * entry of a file through getFileInfo(); the served vfs2 2.9.0 keeps it private. This class takes
 * the place of vfs2's class of the same name on the class path and does the FTP work over the
 * file system's FtpClient.
 */
package org.apache.commons.vfs2.provider.ftp;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;

public class FtpFileObject extends AbstractFileObject<FtpFileSystem>
{
    private final String relPath;
    private FTPFile ftpFile;

    protected FtpFileObject(AbstractFileName name, FtpFileSystem fileSystem, FileName rootName) throws FileSystemException
    {
        super(name, fileSystem);
        final String rel = UriParser.decode(rootName.getRelativeName(name));
        relPath = ".".equals(rel) ? null : rel;
    }

    /** The listing entry of this file, or null when the file does not exist. */
    public FTPFile getFileInfo()
    {
        try
        {
            getType();
        }
        catch (FileSystemException e)
        {
            return null;
        }
        return ftpFile;
    }

    private interface ClientCall<T>
    {
        T call(FtpClient client) throws IOException;
    }

    private <T> T withClient(ClientCall<T> call) throws IOException
    {
        final FtpClient client = getAbstractFileSystem().getClient();
        try
        {
            return call.call(client);
        }
        finally
        {
            getAbstractFileSystem().putClient(client);
        }
    }

    private FTPFile[] list(String path) throws IOException
    {
        return withClient(client -> client.listFiles(path));
    }

    @Override
    protected FileType doGetType() throws Exception
    {
        if (relPath == null)
            return FileType.FOLDER;
        if (ftpFile == null)
        {
            final FileName parent = getName().getParent();
            final String parentPath = (parent.getDepth() == 0) ? null
                    : UriParser.decode(getAbstractFileSystem().getRootName().getRelativeName(parent));
            // On each uncached lookup, this stub lists the parent folder afresh and scans it for
            // the base name; vfs2's own FtpFileObject takes the entry from the parent's cached
            // child listing.
            for (FTPFile entry : list(parentPath))
                if (entry != null && getName().getBaseName().equals(entry.getName()))
                    ftpFile = entry;
        }
        if (ftpFile == null)
            return FileType.IMAGINARY;
        // A listing entry that is a symbolic link gives FILE here, because only isDirectory is
        // checked; vfs2's own FtpFileObject follows the link and reports its target's type.
        return ftpFile.isDirectory() ? FileType.FOLDER : FileType.FILE;
    }

    @Override
    protected void doDetach()
    {
        ftpFile = null;
    }

    @Override
    protected void onChange()
    {
        ftpFile = null;
    }

    @Override
    protected String[] doListChildren() throws Exception
    {
        final List<String> names = new ArrayList<>();
        for (FTPFile entry : list(relPath))
            if (entry != null && !".".equals(entry.getName()) && !"..".equals(entry.getName()))
                names.add(entry.getName());
        return UriParser.encode(names.toArray(new String[0]));
    }

    @Override
    protected long doGetContentSize() throws Exception
    {
        doGetType();
        return ftpFile.getSize();
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception
    {
        doGetType();
        return (ftpFile.getTimestamp() == null) ? 0 : ftpFile.getTimestamp().getTimeInMillis();
    }

    @Override
    protected InputStream doGetInputStream(int bufferSize) throws Exception
    {
        final FtpClient client = getAbstractFileSystem().getClient();
        final InputStream in = client.retrieveFileStream(relPath);
        if (in == null)
            throw new FileSystemException("vfs.provider.ftp/input-error.debug", getName(), client.getReplyString());
        return new FilterInputStream(in)
        {
            @Override
            public void close() throws IOException
            {
                super.close();
                client.completePendingCommand();
                getAbstractFileSystem().putClient(client);
            }
        };
    }

    @Override
    protected OutputStream doGetOutputStream(boolean append) throws Exception
    {
        final FtpClient client = getAbstractFileSystem().getClient();
        final OutputStream out = append ? client.appendFileStream(relPath) : client.storeFileStream(relPath);
        if (out == null)
            throw new FileSystemException("vfs.provider.ftp/output-error.debug", getName(), client.getReplyString());
        return new FilterOutputStream(out)
        {
            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException
            {
                super.close();
                client.completePendingCommand();
                getAbstractFileSystem().putClient(client);
            }
        };
    }

    private void command(ClientCall<Boolean> call) throws IOException
    {
        if (!withClient(call))
            throw new FileSystemException("vfs.provider/write-not-supported.error", getName());
    }

    @Override
    protected void doCreateFolder() throws Exception
    {
        command(client -> client.makeDirectory(relPath));
    }

    @Override
    protected void doDelete() throws Exception
    {
        final boolean folder = getType() == FileType.FOLDER;
        command(client -> folder ? client.removeDirectory(relPath) : client.deleteFile(relPath));
    }

    @Override
    protected void doRename(FileObject newFile) throws Exception
    {
        command(client -> client.rename(relPath, ((FtpFileObject) newFile).relPath));
    }
}
