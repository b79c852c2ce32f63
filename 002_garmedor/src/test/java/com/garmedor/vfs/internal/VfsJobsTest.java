/*
 * Runs the VFS resources end to end against three kinds of target: a local SFTP server rooted at a
 * temporary folder, local file URIs, and a WebDAV peer made from the JDK's HTTP server. Each test
 * resolves a UriInfo through VfsResourceFactory and then checks the effect on disk under root, so
 * the assertions compare what the far side actually holds. The server and the credential map are
 * static state shared by all tests. They are set up once before the tests and closed after them.
 */
package com.garmedor.vfs.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.UriInfo;
import com.garmedor.example.LocalSftpServer;
import com.deltopia.io.FileInfo;
import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.io.UriInfoKey;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.VFS;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VfsJobsTest
{
    /**
     * Holds both the served tree and the server's host key file, so an sftp path below maps to the
     * same relative path under root, for example ops to root.resolve("ops").
     */
    @TempDir
    static Path root;
    static LocalSftpServer server;
    /**
     * Carries only the user name and password, and is passed as the properties of every UriInfo
     * that must log in, as well as to renameTo.
     */
    static final Map<UriInfoKey, Object> props = new HashMap<>();

    @BeforeAll
    static void startServer() throws Exception
    {
        server = new LocalSftpServer(root, root.resolve("hostkey.ser"));
        props.put(UriInfoKey.USERNAME, LocalSftpServer.USER);
        props.put(UriInfoKey.PASSWORD, LocalSftpServer.PASSWORD);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        server.close();
    }

    private static String sftp(String path)
    {
        // The port is the server's own rather than a fixed one, so the URI can only be built after
        // startServer has run.
        return "sftp://localhost:" + server.port() + "/" + path;
    }

    /** Lists, writes, reads, renames and deletes through the factory's resources. */
    private static void fileOps(String folderUri, Path folder) throws Exception
    {
        // The folder and one file are made on disk first, so the listing has a known first child
        // to check.
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("old.txt"), "x");
        // Resolving an existing folder as FOLDER must give a VfsFolderResource; any other result
        // fails the cast.
        final VfsFolderResource dir = (VfsFolderResource) VfsResourceFactory.getInstance()
                .resolve(new UriInfo(folderUri, FileType.FOLDER, null, null, props));
        assertEquals("old.txt", dir.children(new NullProgressMonitor()).get(0).file().getName());

        // new.txt does not exist yet; because FILE is asked for, resolve still gives a file
        // resource, and the write below creates the file.
        final VfsFileResource res = (VfsFileResource) VfsResourceFactory.getInstance()
                .resolve(new UriInfo(folderUri + "/new.txt", FileType.FILE, null, null, props));
        final IFile file = res.file();
        try (OutputStream out = file.createOutputStream(false))
        {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = file.createInputStream(false))
        {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // After the rename the same IFile points at the new name, which the next two checks
        // confirm on disk and through getName.
        file.renameTo("moved.txt", props, false);
        assertEquals("hello", Files.readString(folder.resolve("moved.txt")));
        assertEquals("moved.txt", file.getName());
        // delete reports true once, then false once the file is already gone.
        assertTrue(file.delete());
        assertFalse(Files.exists(folder.resolve("moved.txt")));
        assertFalse(file.delete());
    }

    @Test
    void fileOperationsLocalAndOverSftp() throws Exception
    {
        fileOps(sftp("ops"), root.resolve("ops"));
        fileOps(root.resolve("local").toUri().toString().replaceAll("/$", ""), root.resolve("local"));
    }

    @Test
    void missingFolderAndMissingSftpUserAreReported() throws Exception
    {
        // none does not exist and FOLDER is asked for, so resolve ends in FileNotFoundException
        // rather than in a file resource.
        assertThrows(FileNotFoundException.class, () -> VfsResourceFactory.getInstance()
                .resolve(new UriInfo(sftp("none"), FileType.FOLDER, null, null, props)));
        // With no properties there is no user name, so resolve's sftp check throws before any
        // connection is tried.
        final Exception e = assertThrows(Exception.class, () -> VfsResourceFactory.getInstance()
                .resolve(new UriInfo(sftp("ops"), FileType.FOLDER, null, null, null)));
        assertTrue(e.getMessage().startsWith("A user name is needed"), e.getMessage());
    }

    @Test
    void sftpPermissionsMapBothWays() throws Exception
    {
        final Path file = Files.writeString(root.resolve("perm.txt"), "p");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-x---"));
        final VfsFile vfsFile = (VfsFile) VfsResourceFactory.getInstance()
                .resolve(new UriInfo(sftp("perm.txt"), FileType.FILE, null, null, props)).file();
        assertEquals(0x2F0000, vfsFile.attributes());
        assertTrue(vfsFile.canRead());

        // The value written is 0x20000 | 0x800000, which is 0x820000. It must show on disk as
        // -w-----w-, and after updateFileInfo it must read back as the same 0x820000. The
        // millisecond time passed in is checked on disk too.
        vfsFile.setFileInfo(new FileInfo("perm.txt", 0x20000 | 0x800000, 1, 1_500_000_000_000L));
        assertEquals("-w-----w-", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertEquals(1_500_000_000_000L, Files.getLastModifiedTime(file).toMillis());
        // Rereads the attributes from the server, so the check below covers the full round trip
        // rather than the values just set.
        vfsFile.updateFileInfo();
        assertEquals(0x820000, vfsFile.attributes());
        // permissions are known and owner read is clear
        assertFalse(vfsFile.canRead());

        Files.createDirectories(root.resolve("dir"));
        // Permissions are set explicitly, so the expected value does not depend on the umask of
        // the machine running the test.
        Files.setPosixFilePermissions(root.resolve("dir"), PosixFilePermissions.fromString("rwxr-xr-x"));
        final VfsFile folder = (VfsFile) VfsResourceFactory.getInstance()
                .resolve(new UriInfo(sftp("dir"), FileType.FOLDER, null, null, props)).file();
        assertEquals(0x16F0001, folder.attributes());
    }

    @Test
    void aHiddenFlagWrittenOverWebdavIsReported() throws Exception
    {
        // a WebDAV peer on which the file exists and every property change succeeds
        final StringBuilder patches = new StringBuilder();
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        final HttpServer dav = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every request, whatever its method, gets a 207 multistatus saying the resource exists
        // with an empty resourcetype, which means a plain file, and that the property change
        // succeeded. Only PROPPATCH bodies are collected.
        dav.createContext("/", exchange -> {
            final String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("PROPPATCH".equals(exchange.getRequestMethod()))
                patches.append(request);
            final byte[] reply = ("<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>" + exchange.getRequestURI().getPath()
                    + "</D:href><D:propstat><D:prop><D:resourcetype/></D:prop><D:status>HTTP/1.1 200 OK</D:status>"
                    + "</D:propstat></D:response></D:multistatus>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(207, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        dav.start();
        try
        {
            final IFile file = VfsResourceFactory.getInstance().resolve(new UriInfo("webdav://localhost:"
                    + dav.getAddress().getPort() + "/h.txt", FileType.FILE, null, null, null)).file();
            // The raw request text is searched for hidden>true<, so the check does not depend on
            // which namespace prefix the client writes.
            assertTrue(file.setHidden(true));
            assertTrue(patches.toString().contains("hidden>true<"), patches.toString());
        }
        finally
        {
            // Stopped in finally, so a failed assertion does not leave the server running on its
            // port.
            dav.stop(0);
        }
    }

    @Test
    void onlyNonHttpResourcesCanEverBeWritten() throws Exception
    {
        // Both resources are built directly from the manager, bypassing the factory, so only
        // canEverWrite's view of a file URI against an http URI is compared.
        final Path file = Files.writeString(root.resolve("w.txt"), "w");
        assertTrue(new VfsFileResource(VFS.getManager().resolveFile(file.toUri()), null, false).canEverWrite());
        assertFalse(new VfsFileResource(VFS.getManager().resolveFile("http://localhost:9/w.txt"), null, false).canEverWrite());
    }
}
