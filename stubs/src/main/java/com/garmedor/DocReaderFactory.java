/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor;

public abstract class DocReaderFactory
{
    public abstract ICompoundDocReader createReader();
}
