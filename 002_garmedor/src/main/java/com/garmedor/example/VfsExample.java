/*
 * Builds two roots under target, one served by an embedded SFTP server and one plain local folder,
 * each with a readme. The same fileJobs sequence runs on both through VfsResourceFactory, with
 * credentials passed only for SFTP. Resolving a missing SFTP folder then shows the IOException it
 * gives. After the server stops, POI writes a one-sheet .xls, and the compound document reader
 * extracts its text. The static block sets the slf4j simple logger level when the class
 * initializes, before main touches the SSH or VFS libraries.
 */
package com.garmedor.example;

import com.garmedor.ICompoundDocReader;
import com.garmedor.UriInfo;
import com.garmedor.docreader.internal.CompoundDocReaderFactory;
import com.garmedor.resources.IResource;
import com.garmedor.vfs.internal.VfsFile;
import com.garmedor.vfs.internal.VfsFileResource;
import com.garmedor.vfs.internal.VfsFolderResource;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.deltopia.io.FileInfo;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Does the host's part for the plug-in's non-dialog jobs: VFS resources over a local SFTP server
 * and a local folder, and the text of a compound document.
 */
public final class VfsExample
{
    public static void main(String[] args) throws Exception
    {
        final Path target = Paths.get(args.length > 0 ? args[0] : "target").toAbsolutePath();
        // sftp-root becomes the server root, so this folder appears as /shared in the SFTP URI.
        final Path sftpRoot = Files.createDirectories(target.resolve("sftp-root/shared"));
        Files.writeString(sftpRoot.resolve("readme.txt"), "served over SFTP\n");
        final Path localRoot = Files.createDirectories(target.resolve("local-root"));
        Files.writeString(localRoot.resolve("readme.txt"), "a local file\n");

        try (LocalSftpServer server = new LocalSftpServer(sftpRoot.getParent(), target.resolve("sftp-hostkey.ser")))
        {
            System.out.println("SFTP server on localhost:" + server.port() + ", user " + LocalSftpServer.USER);
            final Map<UriInfoKey, Object> props = new HashMap<>();
            props.put(UriInfoKey.USERNAME, LocalSftpServer.USER);
            props.put(UriInfoKey.PASSWORD, LocalSftpServer.PASSWORD);
            // Built from the port the server actually bound, since it asked for any free one.
            final String sftpFolder = "sftp://localhost:" + server.port() + "/shared";
            fileJobs(sftpFolder, props);
            // A directory's file URI ends in a slash. It is stripped so that appending /notes.txt
            // gives a single slash. No credentials are needed locally.
            fileJobs(localRoot.toUri().toString().replaceAll("/$", ""), new HashMap<>());
            try
            {
                // Resolving a folder that does not exist throws IOException, and its message is
                // printed.
                VfsResourceFactory.getInstance().resolve(new UriInfo(sftpFolder + "/no/such/folder", FileType.FOLDER, null, null, props));
            }
            catch (IOException e)
            {
                System.out.println("missing folder reported: " + e.getMessage());
            }
        }
        // The spreadsheet part runs after the server is stopped; it works on a local file only.
        final Path xls = target.resolve("example.xls");
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(xls))
        {
            final Sheet sheet = workbook.createSheet("Prices");
            sheet.createRow(0).createCell(0).setCellValue("Apples");
            // Row 0 holds two cells, the text Apples and the number 3.5.
            sheet.getRow(0).createCell(1).setCellValue(3.5);
            workbook.write(out);
        }
        final ICompoundDocReader reader = new CompoundDocReaderFactory().createReader();
        try (InputStream in = Files.newInputStream(xls))
        {
            // Whitespace runs in the extracted text collapse to single spaces, so it prints on one
            // line.
            System.out.println("text of " + xls.getFileName() + ": " + reader.extractText(in).trim().replaceAll("\\s+", " "));
        }
    }

    /** Lists a folder, then writes, reads, inspects, renames and deletes a file in it. */
    static void fileJobs(String folderUri, Map<UriInfoKey, Object> props) throws IOException
    {
        System.out.println("== " + folderUri);
        // The casts rely on FOLDER resolving to a VfsFolderResource, and FILE below to a
        // VfsFileResource.
        final VfsFolderResource folder = (VfsFolderResource) VfsResourceFactory.getInstance()
                .resolve(new UriInfo(folderUri, FileType.FOLDER, null, null, props));
        // The listing runs before notes.txt is written, so it shows the folder as prepared.
        for (IResource child : folder.children(new NullProgressMonitor()))
            System.out.println("listed: " + child.file().getName());

        // notes.txt is resolved before it exists; the output stream below writes it.
        final VfsFileResource resource = (VfsFileResource) VfsResourceFactory.getInstance()
                .resolve(new UriInfo(folderUri + "/notes.txt", FileType.FILE, null, null, props));
        final VfsFile file = (VfsFile) resource.file();
        try (OutputStream out = file.createOutputStream(false))
        {
            out.write("written by the example\n".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = file.createInputStream(false))
        {
            System.out.print("read back: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Called after the write, and again after setFileInfo, so each print shows values read
        // after that change.
        file.updateFileInfo();
        // %<tT reuses the previous argument, the same lastModified value, to print the time.
        System.out.printf("size %d, modified %tF %<tT, attributes 0x%X, can write %b, can ever write %b%n",
                file.length(), file.lastModified(), file.attributes(), file.canWrite(), resource.canEverWrite());
        // owner read and write, group read: 0640
        file.setFileInfo(new FileInfo(file.getName(), 0x10000 | 0x20000 | 0x80000, file.length(), 1_700_000_000_000L));
        file.updateFileInfo();
        System.out.printf("after setFileInfo: modified %tF, attributes 0x%X%n", file.lastModified(), file.attributes());
        // The credentials are passed again for the rename.
        file.renameTo("renamed.txt", props, false);
        System.out.println("renamed to " + file.getUri() + ", exists " + file.exists());
        // Prints delete's own result, then checks exists again.
        System.out.println("deleted " + file.delete() + ", exists " + file.exists());
    }

    private VfsExample()
    {
    }

    /**
     * Runs when the class initializes, before main, so the level is set before the logging
     * libraries start.
     */
    static
    {
        // keep the SSH and VFS libraries' own logging quiet
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
    }
}
