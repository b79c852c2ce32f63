/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;

/** A dialog that lets the user choose a resource. */
public interface IResourceDialog
{
    void setTitle(String title);

    /** Opens the dialog; the chosen resource, or null when the user cancels. */
    UriInfo show();
}
