/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/** A local or remote file of the host. */
public interface IFile
{
    IFile[] NO_FILES = new IFile[0];

    int attributes();
    boolean canRead();
    boolean canWrite();
    InputStream createInputStream(boolean async) throws IOException;
    boolean createNewFile() throws IOException;
    OutputStream createOutputStream(boolean async) throws IOException;
    boolean createSymbolicLink(IFile file) throws IOException;
    boolean delete();
    boolean exists();
    FileInfo getFileInfo();
    String getName();
    String getParentUri();
    String getPath();
    String getUri();
    boolean isDirectory(boolean async);
    boolean isHidden();
    boolean isLocal();
    boolean isMoveToTrashSupported();
    boolean isSymbolicLink();
    long lastModified();
    long length();
    IFile[] listFiles(IProgressMonitor monitor) throws IOException;
    boolean mkdir();
    boolean moveToTrash();
    String readSymbolicLink() throws IOException;
    void renameTo(String name, Map<UriInfoKey, Object> suppData, boolean overwrite) throws IOException;
    IFile resolveFile(String path, IFile dir) throws IOException;
    long resourceForkSize();
    String rootlessPath();
    void setFileInfo(FileInfo info);
    boolean setHidden(boolean hidden);
    boolean setLastModified(long lastModified);
    void setReadOnly(boolean readOnly) throws IOException;
}
