/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.resources;

import com.deltopia.io.IFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class FolderResource implements IResource
{
    private final IFile file;
    protected final boolean followLinks;
    private final boolean showHidden;

    protected FolderResource(IFile file, FolderResource parent, boolean followLinks, boolean showHidden)
    {
        // the parent folder is the host's; nothing here reads it
        this.file = file;
        this.followLinks = followLinks;
        this.showHidden = showHidden;
    }

    /** Makes the resource of a child file or folder of this folder. */
    protected abstract IResource createChildResource(IFile file, boolean isFolder, boolean showHidden);

    /** The children of this folder, hidden ones only when this folder shows them. */
    public List<IResource> children(IProgressMonitor monitor) throws IOException
    {
        final List<IResource> children = new ArrayList<>();
        for (IFile child : file.listFiles(monitor))
            if (showHidden || !child.isHidden())
                children.add(createChildResource(child, child.isDirectory(false), showHidden));
        return children;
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
