package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;
import com.deltopia.io.FileInfo;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;
import com.deltopia.io.VfsUtil;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.ftp.FtpFileObject;
import org.apache.commons.vfs2.provider.gzip.GzipFileObject;
import org.apache.commons.vfs2.provider.sftp.SftpFileObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a Commons VFS FileObject. Size, time, attributes and symbolic-link state come from a
 * cached FileInfo that is refreshed only by the constructor, updateFileInfo, setFileInfo and
 * renameTo, so they can be stale. exists, canWrite, isDirectory and isHidden ask the file object
 * each time.
 */
public class VfsFile implements IFile
{
    private static final Logger LOG = LoggerFactory.getLogger(VfsFile.class);

    /** Low level instance of the file object. */
    private FileObject file;

    /** Contains the known copy of the concrete file info. */
    private FileInfo fileInfo;
    
    /**
     * Converts the unix permissions of a FTP file into our common ones.
     * @param ftpFile the VFS FTP file
     * @return the unix attributes mapped to our common attributes.
     */
    private static final int fromFtpAttributes(FtpFileObject ftpFile)
    {
        // Common layout: owner read, write, execute are 0x10000, 0x20000, 0x40000; group 0x80000,
        // 0x100000, 0x200000; others 0x400000, 0x800000, 0x1000000; directory 0x1; link 0x40.
        // Example: rwxr-x--- gives 0x2F0000. FTP supplies no setuid, setgid or sticky bits, so
        // those stay clear.
        final FTPFile attr = ftpFile.getFileInfo();
        int perm = 0;
        
        if (attr.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION))
            perm |= 0x10000;
        if (attr.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION))
            perm |= 0x20000;
        if (attr.hasPermission(FTPFile.USER_ACCESS, FTPFile.EXECUTE_PERMISSION))
            perm |= 0x40000;
        if (attr.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.READ_PERMISSION))
            perm |= 0x80000;
        if (attr.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.WRITE_PERMISSION))
            perm |= 0x100000;
        if (attr.hasPermission(FTPFile.GROUP_ACCESS, FTPFile.EXECUTE_PERMISSION))
            perm |= 0x200000;
        if (attr.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION))
            perm |= 0x400000;
        if (attr.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.WRITE_PERMISSION))
            perm |= 0x800000;
        if (attr.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.EXECUTE_PERMISSION))
            perm |= 0x1000000;
        if (attr.isDirectory())
            perm |= 0x1;
        if (attr.isSymbolicLink())
            perm |= 0x40;
        
        return perm;
    }

    /**
     * Converts the unix permissions of a SFTP file into our common ones.
     * @param sftpFile the VFS SFTP file
     * @return the unix attributes mapped to our common attributes.
     */
    private static final int fromSftpAttributes(SftpFileObject sftpFile)
    {
        final SftpATTRS attr = sftpFile.getAttributes();
        int perm = 0;
        // permissions are only valid when the permissions flag (0x4) is set
        if ((attr.getFlags() & 0x4) != 0)
        {
            // Example: mode 0755 maps to 0x16F0000; a directory with that mode also gets 0x1,
            // giving 0x16F0001.
            final int unixPerms = attr.getPermissions();
            
            if ((unixPerms & 0000400) != 0)
                perm |= 0x10000;
            if ((unixPerms & 0000200) != 0)
                perm |= 0x20000;
            if ((unixPerms & 0000100) != 0)
                perm |= 0x40000;
            if ((unixPerms & 0000040) != 0)
                perm |= 0x80000;
            if ((unixPerms & 0000020) != 0)
                perm |= 0x100000;
            if ((unixPerms & 0000010) != 0)
                perm |= 0x200000;
            if ((unixPerms & 0000004) != 0)
                perm |= 0x400000;
            if ((unixPerms & 0000002) != 0)
                perm |= 0x800000;
            if ((unixPerms & 0000001) != 0)
                perm |= 0x1000000;
            // setuid 04000, setgid 02000 and sticky 01000 map to 0x2000000, 0x4000000 and
            // 0x8000000.
            if ((unixPerms & 0004000) != 0)
                perm |= 0x2000000;
            if ((unixPerms & 0002000) != 0)
                perm |= 0x4000000;
            if ((unixPerms & 0001000) != 0)
                perm |= 0x8000000;
        }
        // The directory and link flags are set even when the permissions flag is absent.
        if (attr.isDir())
            perm |= 0x1;
        if (attr.isLink())
            perm |= 0x40;
        
        return perm;
    }
    
    /**
     * Converts our common attributes of a file info into unix permissions for SFTP.
     * @param fileInfo the file info holding the common attributes
     * @return the common attributes mapped to unix permissions.
     */
    private static final int toSftpPermissions(FileInfo fileInfo)
    {
        // Inverse of the permission part of fromSftpAttributes. The directory 0x1 and link 0x40
        // flags are dropped, so 0x16F0001 becomes 0755.
        int permissions = 0;
        
        if (fileInfo.hasPermission(0x10000))
            permissions |= 0000400;
        if (fileInfo.hasPermission(0x20000))
            permissions |= 0000200;
        if (fileInfo.hasPermission(0x40000))
            permissions |= 0000100;
        if (fileInfo.hasPermission(0x80000))
            permissions |= 0000040;
        if (fileInfo.hasPermission(0x100000))
            permissions |= 0000020;
        if (fileInfo.hasPermission(0x200000))
            permissions |= 0000010;
        if (fileInfo.hasPermission(0x400000))
            permissions |= 0000004;
        if (fileInfo.hasPermission(0x800000))
            permissions |= 0000002;
        if (fileInfo.hasPermission(0x1000000))
            permissions |= 0000001;
        if (fileInfo.hasPermission(0x2000000))
            permissions |= 0004000;
        if (fileInfo.hasPermission(0x4000000))
            permissions |= 0002000;
        if (fileInfo.hasPermission(0x8000000))
            permissions |= 0001000;
        
        return permissions;
    }

    /**
     * Creates a new VfsFile.
     *
     * @param file
     *          the low level VFS file object
     */
    public VfsFile(FileObject file)
    {
        // Fails fast, because every member below dereferences file.
        if (file == null)
            throw new NullPointerException("file");
        this.file = file;
        // For a root or imaginary file this leaves fileInfo null. This is why the accessors below
        // check for null.
        updateFileInfo();
    }

    @Override
    public int attributes()
    {
        // Returns 0 when no FileInfo has been cached yet.
        return (fileInfo != null) ? fileInfo.attributes() : 0;
    }

    /**
     * Archive schemes and the root always count as readable. Cached attributes decide only when
     * some bit other than directory or link is set. Without that, files whose server reports no
     * permissions, such as non-FTP/SFTP files or SFTP without the permissions flag, would look
     * unreadable.
     */
    @Override
    public boolean canRead()
    {
        // file system check
        if (VfsUtil.isArchiveExtension(file.getName().getScheme()))
            return true;
        // root check
        if (isRoot())
            return true;
        // attribute check, ignoring the directory and link flags
        if ((fileInfo != null) && (fileInfo.attributes() & ~(0x1 | 0x40)) != 0)
            return fileInfo.canRead();
        // fallback
        return true;        
    }

    @Override
    public boolean canWrite()
    {
        try
        {
            // Any failure reports the file as not writable.
            return file.isWriteable();
        }
        catch (FileSystemException e)
        {
            // log error
            LOG.warn("canWrite() failed for " + file ,e);
            // fallback
            return false;
        }
    }

    @Override
    public InputStream createInputStream(boolean async) throws IOException
    {
        // just ignore the asynchronous parameter and do everything synchronously
        return file.getContent().getInputStream();
    }

    @Override
    public boolean createNewFile() throws IOException
    {
        try
        {
            file.createFile();
            return true;
        }
        catch (FileSystemException e)
        {
            LOG.error("createNewFile() failed for " + file, e);
            return false;
        }
    }

    @Override
    public OutputStream createOutputStream(boolean async) throws IOException
    {
        // just ignore the asynchronous parameter and do everything synchronously
        return file.getContent().getOutputStream();
    }

    /**
     * The target argument is not used; the result is a regular file at this path.
     */
    @Override
    public boolean createSymbolicLink(IFile file) throws IOException
    {
        // We cannot create symbolic links with VFS.
        // The best is to create a new VFS file instead as a workaround!
        LOG.warn("Creating new VFS file instead of a symbolic link.");
        return createNewFile();
    }

    @Override
    public boolean delete()
    {
        try
        {
            // AllFileSelector deletes this file and, for a folder, every descendant. The result is
            // true only if at least one object was removed, so a missing file gives false.
            return file.delete(new AllFileSelector()) > 0;
        }
        catch (FileSystemException e)
        {
            LOG.error("delete() failed for " + file, e);
            return false;
        }
    }

    @Override
    public boolean exists()
    {
        try
        {
            return file.exists();
        }
        catch (FileSystemException e)
        {
            LOG.error("exists() failed for " + file, e);
            return false;
        }
    }

    @Override
    public FileInfo getFileInfo()
    {
        return fileInfo;
    }

    @Override
    public String getName()
    {
        // Falls back to the VFS base name when nothing is cached.
        return (fileInfo != null) ? fileInfo.name() : file.getName().getBaseName();
    }

    @Override
    public String getParentUri()
    {
        final FileName parent = file.getName().getParent();
        // The root has no parent and yields null.
        return (parent == null) ? null : parent.getURI();
    }

    @Override
    public String getPath()
    {
        return file.getName().getPath();
    }

    @Override
    public String getUri()
    {
        return file.getName().getURI();
    }

    @Override
    public boolean isDirectory(boolean async)
    {
        boolean isDir = false;

        try
        {
            // A failure to read the type is reported as not a directory.
            isDir = file.getType() == FileType.FOLDER;
        }
        catch (FileSystemException e)
        {
            LOG.error("Couldn't determine file type", e);
        }
        return isDir;
    }

    @Override
    public boolean isHidden()
    {
        // Defaults to true, so a file whose state cannot be read is treated as hidden.
        boolean isHidden = true;

        try
        {
            isHidden = file.isHidden();
        }
        catch (FileSystemException e)
        {
            e.printStackTrace();
        }
        return isHidden;
    }

    @Override
    public boolean isLocal()
    {
        // VFS files are always treated as remote
        return false;
    }

    @Override
    public boolean isMoveToTrashSupported()
    {
        // we do not implement this method
        return false;
    }

    /**
     * Checks whether the file is the root of its current file system.
     * @return {@code true} if the current file is the root of its file system.
     */
    private boolean isRoot()
    {
        // Depth 0 means the root of the file system.
        return (file.getName().getDepth() == 0);
    }

    /**
     * Checks whether the specified field is supported for this file.
     * The file can be modified if {@code true} is returned.
     *
     * @param field
     *          the name of the field to verify
     * @return {@code true} if the field is supported
     *
     * @throws FileSystemException
     *          if the file system cannot be accessed
     */
    private boolean isSupported(Field field) throws FileSystemException
    {
        final FileSystem fs = file.getFileSystem();

        switch (field)
        {
        case SET_HIDDEN:
        case SET_READ_ONLY:
            // setReadOnly() and setHidden() can be handled by setAttribute()
            return fs.hasCapability(Capability.ATTRIBUTES);
        // Imaginary files and other non-file, non-folder types report no support.
        case SET_LAST_MODIFIED:
            // setLastModified depends on the target file type
            final FileType type = file.getType();
            if (type == FileType.FOLDER)
                return fs.hasCapability(Capability.SET_LAST_MODIFIED_FOLDER);
            else if (type == FileType.FILE)
                return fs.hasCapability(Capability.SET_LAST_MODIFIED_FILE);
            else
                return false;
        default:
            return false;
        }
    }

    @Override
    public boolean isSymbolicLink()
    {
        return (fileInfo != null) ? fileInfo.isSymbolicLink() : false;
    }

    @Override
    public long lastModified()
    {
        return (fileInfo != null) ? fileInfo.lastModifiedTime() : 0;
    }

    @Override
    public long length()
    {
        return (fileInfo != null) ? fileInfo.size() : 0;
    }

    @Override
    public IFile[] listFiles(IProgressMonitor monitor) throws IOException
    {
        // Returns NO_FILES for a non-folder, an empty folder, or a cancelled monitor. The monitor
        // is dereferenced whenever children exist, so it must not be null then.
        IFile[] files = NO_FILES;

        if (file.getType() == FileType.FOLDER)
        {
            final FileObject[] children = file.getChildren();
            final int length = children.length;

            if ((length != 0) && !monitor.isCanceled())
            {
                files = new IFile[length];

                // Each wrapper runs updateFileInfo, so listing costs one metadata read per child.
                for (int i = 0; i < length; i++)
                    files[i] = new VfsFile(children[i]);
            }
            else
                files = NO_FILES;
        }
        return files;
    }

    @Override
    public boolean mkdir()
    {
        try
        {
            file.createFolder();
            return true;
        }
        catch (FileSystemException e)
        {
            e.printStackTrace();
        }
        // Reached only when createFolder failed.
        return false;
    }

    @Override
    public boolean moveToTrash()
    {
        // intentional fallthrough as we don't implement trash
        return delete();
    }

    @Override
    public String readSymbolicLink() throws IOException
    {
        return "";
    }

    @Override
    public void renameTo(String name, Map<UriInfoKey, Object> suppData, boolean overwrite) throws IOException
    {
        final com.deltopia.io.FileType type = isDirectory(false) ? com.deltopia.io.FileType.FOLDER
                : com.deltopia.io.FileType.FILE;
        // The new name is resolved as a sibling in the same parent folder.
        final String newUri = getParentUri() + '/' + name;
        final FileObject newFile = VfsResourceFactory.staticResolveFile(new UriInfo(newUri, type, null, null, suppData), true);

        // When VFS refuses the rename, nothing changes and no exception is thrown.
        if (file.canRenameTo(newFile))
        {
            // move the file to destination
            file.moveTo(newFile);
            // set the new concrete file objects
            file = newFile;
            // Keeps the cached attributes; only the name changes. A file wrapped while imaginary
            // has none cached yet.
            if (fileInfo != null)
                fileInfo = fileInfo.cloneUsingNewName(newFile.getName().getBaseName());
        }
    }

    @Override
    public IFile resolveFile(String path, IFile dir) throws IOException
    {
        // The dir argument is not used; path is resolved relative to this file.
        return new VfsFile(file.resolveFile(path));
    }

    @Override
    public long resourceForkSize()
    {
        return 0;
    }

    @Override
    public String rootlessPath()
    {
        return getPath();
    }

    /**
     * Files other than SFTP ignore this call and keep their cache. For SFTP, only the modification
     * time and permission bits are sent; size and name in info are not applied. On failure the old
     * cache is kept.
     */
    @Override
    public void setFileInfo(FileInfo info)
    {
        // Only SFTP files support changing the attributes kept in the fileInfo property.
        if (file instanceof SftpFileObject)
        {
            try
            {
                // set last modified time and unix permissions
                ((SftpFileObject) file).setAttributes(info.lastModifiedTime(),
                        toSftpPermissions(info));
                // the fileInfo property is now valid
                fileInfo = info;
            }
            catch (IOException e)
            {
                LOG.error("setFileInfo() failed for " + file.getName().getFriendlyURI(), e);
            }
            catch (SftpException e)
            {
                LOG.error("setFileInfo() failed for " + file.getName().getFriendlyURI(), e);
            }
        }
    }

    @Override
    public boolean setHidden(boolean hidden)
    {
        try
        {
            // Returns true only when the capability exists and the write succeeded.
            if (isSupported(Field.SET_HIDDEN))
            {
                file.getContent().setAttribute(Field.SET_HIDDEN.toString(), Boolean.valueOf(hidden));
                return true;
            }
        }
        catch (FileSystemException e)
        {
            LOG.error("setHidden() failed for " + file, e);
        }
        return false;
    }

    @Override
    public boolean setLastModified(long lastModified)
    {
        try
        {
            // Returns true only when the capability exists and the write succeeded.
            if (isSupported(Field.SET_LAST_MODIFIED))
            {
                file.getContent().setLastModifiedTime(lastModified);
                return true;
            }
        }
        catch (FileSystemException e)
        {
            LOG.error("setLastModified()  failed for " + file, e);
        }
        return false;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws IOException
    {
        try
        {
            // An unsupported file system makes this a silent no-op.
            if (isSupported(Field.SET_READ_ONLY))
                file.getContent().setAttribute(Field.SET_READ_ONLY.toString(), Boolean.valueOf(readOnly));
        }
        catch (FileSystemException e)
        {
            LOG.error("setReadOnly()  failed for " + file, e);
        }
    }

    @Override
    public String toString()
    {
        return getUri();
    }

    /**
     * Updates the member {@link #fileInfo} with the latest information of the file.
     */
    public void updateFileInfo()
    {
        // Any value not read stays 0: folders get size 0, and files other than SFTP/FTP get
        // attributes 0.
        long fileSize = 0;
        long fileTime = 0;
        int fileAttributes = 0;

        // update all fileInfo properties at once
        try
        {
            // An early return keeps the previous cache, which is still null when called from the
            // constructor.
            final FileType type = file.getType();
            
            // Imaginary files and the root keep the previous fileInfo properties.
            if ((type == FileType.IMAGINARY) || isRoot())
                return;
            // update remote properties
            final FileContent content = file.getContent();
            
            // update last modified time
            fileTime = content.getLastModifiedTime();
            // update remote properties
            if (type == FileType.FILE)
            {
                // update file size if supported
                fileSize = content.getSize();
                // gzipped content may report an unknown size; treat it as empty
                if ((fileSize == -1) && (content.getFile() instanceof GzipFileObject))
                    fileSize = 0;
            }
            // update file attributes if supported
            if (file instanceof SftpFileObject)
                fileAttributes = fromSftpAttributes((SftpFileObject) file);
            else if (file instanceof FtpFileObject)
                fileAttributes = fromFtpAttributes((FtpFileObject) file);
        }
        catch (FileSystemException e)
        {
            // After a failure, a new FileInfo is still built from whatever was read before the
            // exception.
            LOG.error("updateFileInfo()  failed for " + file, e);
        }
        // assign the new fileInfo properties
        fileInfo = new FileInfo(file.getName().getBaseName(), fileAttributes, fileSize, fileTime);
    }

    /**
     * The available field to manipulate a files properties.
     *
     */
    private enum Field
    {
        /** "hidden" attribute. */
        SET_HIDDEN("hidden"),
        /** lastModified property. */
        SET_LAST_MODIFIED("lastModified"),
        /** "readOnly" attribute. */
        SET_READ_ONLY("readOnly");

        /**
         * This string is the attribute key passed to FileContent.setAttribute.
         */
        private final String name;

        Field(String field)
        {
            this.name = field;
        }

        @Override
        public String toString()
        {
            return this.name;
        }
    }
}
