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

    /** The host's session: the locations opened in it, kept in memory, the most recent first. */
    public static final class SessionBoss
    {
        private final List<UriInfo> recentUriInfos = new ArrayList<>();

        /** Records a location that the host has opened. */
        public void addRecentUriInfo(UriInfo uriInfo)
        {
            recentUriInfos.removeIf(recent -> recent.uri().equals(uriInfo.uri()) && recent.type() == uriInfo.type());
            recentUriInfos.add(0, uriInfo);
        }

        public List<UriInfo> recentUriInfos(FileType type, Role role)
        {
            final List<UriInfo> recent = new ArrayList<>();
            for (UriInfo uriInfo : recentUriInfos)
                if (uriInfo.type() == type)
                    recent.add(uriInfo);
            return recent;
        }
    }
}
