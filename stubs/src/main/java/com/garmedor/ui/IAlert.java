/* Stand-in for the host program's class of this name (the host is not part of this project). */
package com.garmedor.ui;

/** An alert line shown in a dialog. */
public interface IAlert
{
    String getText();
}
