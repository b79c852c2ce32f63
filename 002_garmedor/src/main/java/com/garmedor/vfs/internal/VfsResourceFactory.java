package com.garmedor.vfs.internal;

import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.deltopia.StringUtil;
import com.deltopia.io.ContentType;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.IdentityInfo;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.eclipse.osgi.util.NLS;

/**
 * Resolves URIs to VFS resources through the one VFS manager, with the connection options that a
 * URI's properties give: credentials, FTP passive mode, user directory as root, SSH key and
 * passphrase.
 */
public final class VfsResourceFactory implements IResourceFactory
{
    private static final VfsResourceFactory INSTANCE = new VfsResourceFactory();

    private VfsResourceFactory()
    {
    }

    public static VfsResourceFactory getInstance()
    {
        return INSTANCE;
    }

    public static FileObject staticResolveFile(UriInfo uriInfo) throws IOException
    {
        return staticResolveFile(uriInfo, false);
    }

    /**
     * Resolves the file object of a URI.
     * @param uriInfo the URI and its connection properties
     * @param refresh whether cached state of the file object is dropped first
     */
    public static FileObject staticResolveFile(UriInfo uriInfo, boolean refresh) throws IOException
    {
        final FileSystemManager manager = VFS.getManager();
        final FileObject file = manager.resolveFile(uriInfo.uri(), options(uriInfo));
        if (refresh)
            file.refresh();
        return file;
    }

    private static FileSystemOptions options(UriInfo uriInfo) throws FileSystemException
    {
        final FileSystemOptions options = new FileSystemOptions();
        final String scheme = uriInfo.uri().substring(0, Math.max(0, uriInfo.uri().indexOf(':'))).toLowerCase();
        final String username = (String) uriInfo.property(UriInfoKey.USERNAME, null);
        final String password = (String) uriInfo.property(UriInfoKey.PASSWORD, null);
        final Boolean passive = (Boolean) uriInfo.property(UriInfoKey.PASSIVE_MODE, null);
        final Boolean userDirRoot = (Boolean) uriInfo.property(UriInfoKey.USER_DIR_ROOT, null);
        final String sshKey = (String) uriInfo.property(UriInfoKey.SSH_KEY, null);

        if (!StringUtil.isEmpty(username))
            DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options,
                    new StaticUserAuthenticator(null, username, password));
        if (scheme.startsWith("ftp"))
        {
            if (passive != null)
                FtpFileSystemConfigBuilder.getInstance().setPassiveMode(options, passive);
            if (userDirRoot != null)
                FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(options, userDirRoot);
        }
        else if (scheme.equals("sftp"))
        {
            final SftpFileSystemConfigBuilder sftp = SftpFileSystemConfigBuilder.getInstance();
            // the host asks the user to trust a server; here every server is taken as known
            sftp.setStrictHostKeyChecking(options, "no");
            // nothing here runs commands on the server, so none is tried on connecting
            sftp.setDisableDetectExecChannel(options, true);
            if (userDirRoot != null)
                sftp.setUserDirIsRoot(options, userDirRoot);
            if (!StringUtil.isEmpty(sshKey))
            {
                final String passphrase = uriInfo.sshPassphrase();
                sftp.setIdentityProvider(options, new IdentityInfo(new File(sshKey),
                        passphrase.isEmpty() ? null : passphrase.getBytes(StandardCharsets.UTF_8)));
            }
        }
        return options;
    }

    /**
     * Gives a folder resource for an existing folder and a file resource for a file, which may be
     * new when a file is asked for; a missing folder or an SFTP URI without a user is an error.
     */
    @Override
    public IResource resolve(UriInfo uriInfo) throws IOException
    {
        if (uriInfo.uri().toLowerCase().startsWith("sftp:") && uriInfo.username().isEmpty())
            throw new IOException(NLS.bind(Msg.VfsResourceFactory_errNoUsername, uriInfo.uri()));
        final FileObject file = staticResolveFile(uriInfo, true);
        final org.apache.commons.vfs2.FileType type = file.getType();

        if (type == org.apache.commons.vfs2.FileType.FOLDER)
            return new VfsFolderResource(file, true, false);
        if (type == org.apache.commons.vfs2.FileType.FILE || uriInfo.type() == FileType.FILE)
            return new VfsFileResource(file, ContentType.UNKNOWN, true);
        throw new FileNotFoundException(NLS.bind(Msg.VfsResourceFactory_errNoResource, uriInfo.uri()));
    }
}
