/*
 * Stand-in for the host's own Commons VFS 2 build, whose SFTP file object gives its SFTP
 * attributes through getAttributes() and setAttributes(long, int); the served vfs2 2.9.0 keeps
 * them private. This class takes the place of vfs2's class of the same name on the class path
 * and does the SFTP work over the file system's JSch channel.
 */
package org.apache.commons.vfs2.provider.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;

public class SftpFileObject extends AbstractFileObject<SftpFileSystem>
{
    private final String relPath;
    private SftpATTRS attrs;

    protected SftpFileObject(AbstractFileName name, SftpFileSystem fileSystem) throws FileSystemException
    {
        super(name, fileSystem);
        relPath = UriParser.decode(fileSystem.getRootName().getRelativeName(name));
    }

    /** The attributes of the last stat, or null when the file does not exist. */
    public SftpATTRS getAttributes()
    {
        try
        {
            return stat();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("stat failed for " + getName(), e);
        }
    }

    private SftpATTRS stat() throws Exception
    {
        doGetType();
        return attrs;
    }

    /** Sets the modification time in milliseconds and the unix permission bits. */
    public void setAttributes(long lastModified, int permissions) throws IOException, SftpException
    {
        attrs = withChannel(channel -> {
            channel.chmod(permissions, relPath);
            channel.setMtime(relPath, (int) (lastModified / 1000));
            return channel.stat(relPath);
        });
    }

    private interface ChannelCall<T>
    {
        T call(ChannelSftp channel) throws SftpException, IOException;
    }

    private <T> T withChannel(ChannelCall<T> call) throws IOException, SftpException
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        try
        {
            return call.call(channel);
        }
        finally
        {
            getAbstractFileSystem().putChannel(channel);
        }
    }

    @Override
    protected FileType doGetType() throws Exception
    {
        if (attrs == null)
        {
            try
            {
                attrs = withChannel(channel -> channel.stat(relPath));
            }
            catch (SftpException e)
            {
                if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE)
                    throw e;
            }
        }
        if (attrs == null)
            return FileType.IMAGINARY;
        return attrs.isDir() ? FileType.FOLDER : FileType.FILE;
    }

    @Override
    protected void doDetach()
    {
        attrs = null;
    }

    @Override
    protected void onChange()
    {
        attrs = null;
    }

    @Override
    protected String[] doListChildren() throws Exception
    {
        final Vector<?> entries = withChannel(channel -> channel.ls(relPath));
        final List<String> names = new ArrayList<>();
        for (Object entry : entries)
        {
            final String name = ((ChannelSftp.LsEntry) entry).getFilename();
            if (!".".equals(name) && !"..".equals(name))
                names.add(name);
        }
        return UriParser.encode(names.toArray(new String[0]));
    }

    @Override
    protected long doGetContentSize() throws Exception
    {
        // The size comes from a fresh or cached stat with no check of the stat's size flag, so a
        // missing file ends in a NullPointerException here, unlike Commons VFS, whose SFTP object
        // throws a FileSystemException when the attributes or their size flag are absent.
        return stat().getSize();
    }

    @Override
    protected long doGetLastModifiedTime() throws Exception
    {
        // The stat's modification time is taken as seconds and scaled to milliseconds without
        // checking the stat's time flag, unlike Commons VFS, which throws a FileSystemException
        // when the attributes or that flag are missing.
        return stat().getMTime() * 1000L;
    }

    @Override
    protected boolean doSetLastModifiedTime(long modtime) throws Exception
    {
        withChannel(channel -> { channel.setMtime(relPath, (int) (modtime / 1000)); return null; });
        attrs = null;
        return true;
    }

    @Override
    protected InputStream doGetInputStream(int bufferSize) throws Exception
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        return new FilterInputStream(channel.get(relPath))
        {
            @Override
            public void close() throws IOException
            {
                super.close();
                getAbstractFileSystem().putChannel(channel);
            }
        };
    }

    @Override
    protected OutputStream doGetOutputStream(boolean append) throws Exception
    {
        final ChannelSftp channel = getAbstractFileSystem().getChannel();
        final int mode = append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE;
        return new FilterOutputStream(channel.put(relPath, mode))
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
                getAbstractFileSystem().putChannel(channel);
            }
        };
    }

    @Override
    protected void doCreateFolder() throws Exception
    {
        withChannel(channel -> { channel.mkdir(relPath); return null; });
    }

    @Override
    protected void doDelete() throws Exception
    {
        final boolean folder = getType() == FileType.FOLDER;
        withChannel(channel -> { if (folder) channel.rmdir(relPath); else channel.rm(relPath); return null; });
    }

    @Override
    protected void doRename(FileObject newFile) throws Exception
    {
        final String target = ((SftpFileObject) newFile).relPath;
        withChannel(channel -> { channel.rename(relPath, target); return null; });
    }
}
