/*
 * Factory that hands out the Tika-backed reader; each createReader call returns a new instance.
 */
package com.garmedor.docreader.internal;

import com.garmedor.DocReaderFactory;
import com.garmedor.ICompoundDocReader;

public class CompoundDocReaderFactory extends DocReaderFactory
{
    @Override
    public ICompoundDocReader createReader()
    {
        return new CompoundDocReader();
    }
}
