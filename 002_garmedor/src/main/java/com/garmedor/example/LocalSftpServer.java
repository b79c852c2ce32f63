package com.garmedor.example;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for a remote SFTP server: an SFTP server on localhost, on a free port, with one user
 * and password, serving one local folder as its root.
 */
public final class LocalSftpServer implements AutoCloseable
{
    public static final String USER = "garmedor";
    public static final String PASSWORD = "sftp-example";

    private final SshServer server = SshServer.setUpDefaultServer();

    public LocalSftpServer(Path root, Path hostKey) throws IOException
    {
        server.setHost("localhost");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        server.start();
    }

    public int port()
    {
        return server.getPort();
    }

    @Override
    public void close() throws IOException
    {
        server.stop(true);
    }
}
