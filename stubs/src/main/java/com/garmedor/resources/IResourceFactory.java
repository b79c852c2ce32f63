/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.resources;

import com.garmedor.UriInfo;

import java.io.IOException;

public interface IResourceFactory
{
    /** Gives the file or folder resource of the URI. */
    IResource resolve(UriInfo uriInfo) throws IOException;
}
