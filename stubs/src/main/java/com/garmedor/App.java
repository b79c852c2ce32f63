/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor;

import com.deltopia.io.FileType;

import java.util.ArrayList;
import java.util.List;

public final class App
{
    private static final App INSTANCE = new App();
    private final SessionBoss sessionBoss = new SessionBoss();

    public static App instance()
    {
        return INSTANCE;
    }

    public SessionBoss sessionBoss()
    {
        return sessionBoss;
    }

    /** The host's session; without the host no location has been used before. */
    public static final class SessionBoss
    {
        public List<UriInfo> recentUriInfos(FileType type, Role role)
        {
            return new ArrayList<>();
        }
    }
}
