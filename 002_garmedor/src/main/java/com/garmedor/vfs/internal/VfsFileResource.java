package com.garmedor.vfs.internal;

import com.garmedor.resources.FileResource;
import com.garmedor.resources.IResourceFactory;
import com.deltopia.io.ContentType;
import com.deltopia.io.IFile;

import java.io.IOException;

import org.apache.commons.vfs2.FileObject;

public class VfsFileResource extends FileResource
{
    /**
     * Creates a VFS file resource instance.
     * 
     * @param file The VFS {@link FileObject} to use for this resource.
     * @param type The type of the encapsulated file.
     * @param followLinks Determines whether symbolic links shall be followed or not.
     */
    public VfsFileResource(FileObject file, ContentType type, boolean followLinks)
    {
        // Creates a top-level resource with no parent folder.
        this(new VfsFile(file), null, type, followLinks);
    }
    
    /**
     * Creates a VFS file resource instance.
     * 
     * @param file The {@link VfsFile} instance to use for this resource.
     * @param parent The parent resource or {@code null} if this resource has no parent.
     * @param type The type of the encapsulated file.
     * @param followLinks Determines whether symbolic links shall be followed or not.
     */
    /* package */ VfsFileResource(IFile file, VfsFolderResource parent, ContentType type, boolean followLinks)
    {
        // Package-private, so only VfsFolderResource creates file resources that have a parent.
        super(file, parent, type, followLinks);
    }

    @Override
    public boolean canEverWrite() throws IOException
    {
        // Lower-casing makes the prefix test case-insensitive. Any URI starting with http is never
        // writable, whatever the base class allows.
        final String uri = getUri().toLowerCase();
        
        return (super.canEverWrite() && ! uri.startsWith("http") && ! uri.startsWith("https"));
    }

    @Override
    public IResourceFactory factory()
    {
        return VfsResourceFactory.getInstance();
    }
}
