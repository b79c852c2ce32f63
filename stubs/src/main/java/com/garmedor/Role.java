/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor;

/** What the user opens or saves a resource as, such as a document. */
public class Role
{
    private final String displayName;

    public Role(String displayName)
    {
        this.displayName = displayName;
    }

    public String displayName()
    {
        return displayName;
    }
}
