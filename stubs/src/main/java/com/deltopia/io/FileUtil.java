/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia.io;

import java.io.File;

public final class FileUtil
{
    private FileUtil()
    {
    }

    /** Whether a local path is given and a file or folder stands there. */
    public static boolean absolutelyExists(String path)
    {
        return (path != null) && new File(path).exists();
    }
}
