/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia.io;

import java.util.Arrays;
import java.util.List;

public final class VfsUtil
{
    private static final List<String> ARCHIVES = Arrays.asList("zip", "jar", "tar", "tgz", "tbz2", "gz", "bz2");
    private static final List<String> REMOTE = Arrays.asList("ftp", "ftps", "sftp", "http", "https", "webdav");

    private VfsUtil()
    {
    }

    /** Whether the scheme (or extension) names an archive file system. */
    public static boolean isArchiveExtension(String scheme)
    {
        return (scheme != null) && ARCHIVES.contains(scheme.toLowerCase());
    }

    private static String scheme(String uriOrScheme)
    {
        final int colon = (uriOrScheme == null) ? -1 : uriOrScheme.indexOf(':');
        return ((colon < 0) ? String.valueOf(uriOrScheme) : uriOrScheme.substring(0, colon)).toLowerCase();
    }

    public static boolean hasRemoteScheme(String uri)
    {
        return (uri != null) && uri.contains("://") && REMOTE.contains(scheme(uri));
    }

    /** The default port of a scheme or of a URI's scheme, -1 when it has none. */
    public static int getDefaultPort(String uriOrScheme)
    {
        switch (scheme(uriOrScheme))
        {
        case "ftp": case "ftps": return 21;
        case "sftp": return 22;
        case "http": case "webdav": return 80;
        case "https": return 443;
        default: return -1;
        }
    }
}
