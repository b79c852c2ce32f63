package com.garmedor.vfs.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps secrets such as passwords and SSH passphrases under a preference key. The host's secure
 * storage is not part of this project, so the secrets live in memory for the session only and
 * are never written to a file.
 */
public final class SecurePrefsUtil
{
    private static final Map<String, String> SECRETS = new ConcurrentHashMap<>();

    private SecurePrefsUtil()
    {
    }

    public static String get(String key, String defaultValue)
    {
        return SECRETS.getOrDefault(key, defaultValue);
    }

    public static void put(String key, String secret)
    {
        if (secret == null)
            SECRETS.remove(key);
        else
            SECRETS.put(key, secret);
    }
}
