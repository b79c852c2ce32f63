/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.resources;

import com.deltopia.io.ContentType;
import com.deltopia.io.IFile;

import java.io.IOException;

public abstract class FileResource implements IResource
{
    private final IFile file;
    protected final boolean followLinks;

    protected FileResource(IFile file, FolderResource parent, ContentType type, boolean followLinks)
    {
        // the parent folder and the content type are the host's; nothing here reads them
        this.file = file;
        this.followLinks = followLinks;
    }

    /** Whether the file can be written at all: an existing file must be writable, a new one needs a writable folder. */
    public boolean canEverWrite() throws IOException
    {
        return file.canWrite();
    }

    public IFile file()
    {
        return file;
    }

    public String getUri()
    {
        return file.getUri();
    }
}
