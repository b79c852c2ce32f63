/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia.io;

public enum ContentType
{
    UNKNOWN
}
