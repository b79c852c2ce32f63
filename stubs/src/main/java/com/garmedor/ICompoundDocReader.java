/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor;

import java.io.IOException;
import java.io.InputStream;

public interface ICompoundDocReader
{
    String extractText(InputStream stream) throws IOException;
}
