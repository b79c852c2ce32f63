/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.deltopia.io;

/** The keys of a URI's supplementary connection properties. */
public enum UriInfoKey
{
    USERNAME, PASSWORD, CHARSET, LOCALE, LINE_ENDING, PASSIVE_MODE, USER_DIR_ROOT, SSH_KEY, SSH_PASSPHRASE
}
