/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.resources;

import com.deltopia.io.IFile;

public interface IResource
{
    IFile file();

    String getUri();

    IResourceFactory factory();
}
