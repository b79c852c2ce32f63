/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia.io;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UriUtil
{
    private UriUtil()
    {
    }

    /** Percent-encodes a URI component in UTF-8, leaving the characters of keep as they are. */
    public static String escapeUriComponent(String component, String keep)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < component.length(); i++)
        {
            final String c = String.valueOf(component.charAt(i));
            sb.append(keep.contains(c) ? c : URLEncoder.encode(c, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    /** Whether the URI holds percent escapes. */
    public static boolean isEscaped(String uri)
    {
        return uri.matches(".*%[0-9A-Fa-f]{2}.*") && !URLDecoder.decode(uri, StandardCharsets.UTF_8).equals(uri);
    }

    public static String constructUriPasswordPrefKey(String uri, String username)
    {
        return "password/" + username + "@" + uri;
    }

    public static String constructSshPassphrasePrefKey(String uri, String username)
    {
        return "passphrase/" + username + "@" + uri;
    }
}
