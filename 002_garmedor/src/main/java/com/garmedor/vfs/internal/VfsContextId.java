package com.garmedor.vfs.internal;

/**
 * Help context ids of this plug-in.
 */
public final class VfsContextId
{
    public static final String REMOTE_RESOURCE_DIALOG = "com.garmedor.vfs.remote_resource_dialog";

    private VfsContextId()
    {
    }
}
