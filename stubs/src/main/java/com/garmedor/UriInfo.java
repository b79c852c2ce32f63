/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor;

import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;

import java.util.HashMap;
import java.util.Map;

/** A URI with its file type, the user's credentials and the supplementary properties of a connection. */
public class UriInfo
{
    private final String uri;
    private final FileType type;
    private final Map<UriInfoKey, Object> properties;

    public UriInfo(String uri, FileType type, String username, String password, Map<UriInfoKey, Object> properties)
    {
        this.uri = uri;
        this.type = type;
        this.properties = (properties == null) ? new HashMap<>() : properties;
        if (username != null)
            this.properties.put(UriInfoKey.USERNAME, username);
        if (password != null)
            this.properties.put(UriInfoKey.PASSWORD, password);
    }

    public String uri()
    {
        return uri;
    }

    public FileType type()
    {
        return type;
    }

    public Map<UriInfoKey, Object> properties()
    {
        return properties;
    }

    public Object property(UriInfoKey key, Object defaultValue)
    {
        final Object value = properties.get(key);
        return (value == null) ? defaultValue : value;
    }

    /** The user name, or "" when none is set. */
    public String username()
    {
        return (String) property(UriInfoKey.USERNAME, "");
    }

    /** The password, or "" when none is set. */
    public String password()
    {
        return (String) property(UriInfoKey.PASSWORD, "");
    }

    /** The SSH key's passphrase, or "" when none is set. */
    public String sshPassphrase()
    {
        return (String) property(UriInfoKey.SSH_PASSPHRASE, "");
    }

    @Override
    public String toString()
    {
        return uri;
    }
}
