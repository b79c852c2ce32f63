package com.garmedor.vfs.internal;

import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.deltopia.io.ContentType;
import com.deltopia.io.IFile;

import org.apache.commons.vfs2.FileObject;

/**
 * Folder resource over a VfsFile whose children are built as VFS resources through
 * createChildResource.
 */
public class VfsFolderResource extends FolderResource
{
    /**
     * Creates a VFS folder resource instance.
     * 
     * @param file The VFS {@link FileObject} to use for this resource.
     * @param followLinks Determines whether symbolic links shall be followed or not.
     * @param showHidden {@code true} if the contents hidden files should be considered, otherwise {@code false}.
     */
    public VfsFolderResource(FileObject file, boolean followLinks, boolean showHidden)
    {
        // Creates the root of a resource tree, with no parent.
        this(new VfsFile(file), null, followLinks, showHidden);
    }

    /**
     * Creates a VFS folder resource instance.
     * 
     * @param file The {@link VfsFile} instance to use for this resource.
     * @param parent The parent resource or {@code null} if this resource has no parent.
     * @param followLinks Determines whether symbolic links shall be followed or not.
     * @param showHidden {@code true} if the contents hidden files should be considered, otherwise {@code false}.
     */
    private VfsFolderResource(IFile file, VfsFolderResource parent, boolean followLinks, boolean showHidden)
    {
        // Private: only createChildResource builds child folders, so every parent in the chain is
        // a VfsFolderResource.
        super(file, parent, followLinks, showHidden);
    }

    @Override
    protected IResource createChildResource(IFile file, boolean isFolder, boolean showHidden)
    {
        IResource resource;
        
        // Children inherit followLinks from this folder. showHidden comes from each call, and
        // child files start with content type UNKNOWN.
        if (isFolder)
            resource = new VfsFolderResource(file, this, followLinks, showHidden);
        else
            resource = new VfsFileResource(file, this, ContentType.UNKNOWN, followLinks);
        return resource;
    }

    @Override
    public IResourceFactory factory()
    {
        // Folders and files share the same singleton factory.
        return VfsResourceFactory.getInstance();
    }
}
