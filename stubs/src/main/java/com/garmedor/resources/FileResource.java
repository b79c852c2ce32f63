/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.resources;

import com.deltopia.io.ContentType;
import com.deltopia.io.IFile;

import java.io.IOException;

public abstract class FileResource implements IResource
{
    private final IFile file;
    private final FolderResource parent;
    private final ContentType type;
    protected final boolean followLinks;

    protected FileResource(IFile file, FolderResource parent, ContentType type, boolean followLinks)
    {
        this.file = file;
        this.parent = parent;
        this.type = type;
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

    public FolderResource parent()
    {
        return parent;
    }

    public ContentType contentType()
    {
        return type;
    }

    public String getUri()
    {
        return file.getUri();
    }

    @Override
    public String toString()
    {
        return getUri();
    }
}
