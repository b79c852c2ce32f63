/*
 * Extracts plain text from a document stream with Apache Tika. Any parse failure is logged and
 * rethrown as an IOException, so callers deal with only one checked exception type.
 */
package com.garmedor.docreader.internal;

import com.garmedor.ICompoundDocReader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompoundDocReader implements ICompoundDocReader
{
    /* (non-Javadoc)
     * @see com.garmedor.ICompoundDocReader#extractText(java.io.InputStream)
     */
    public String extractText(InputStream stream) throws IOException
    {
        // A new Tika facade is built on each call, so this reader keeps no state between calls.
        final Tika tika = new Tika();
        try
        {
            return tika.parseToString(stream);
        }
        catch (Exception e)
        {
            final Logger LOG = LoggerFactory.getLogger(CompoundDocReader.class);
            LOG.error("Couldn't parse the specified compound document", e);
            // The caught exception is chained as the cause, so Tika's detail survives the rethrow.
            throw new IOException("Couldn't parse the specified compound document", e);
        }
    }
}
