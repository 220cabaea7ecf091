// Stand-in of the JBuilder OpenTools API (host IDE, not served): makes a page of a property dialog.
package com.borland.primetime.properties;

import javax.swing.Icon;

public abstract class PropertyPageFactory
{
    /**
     * The title, description and icon name the page in the dialog's tree,
     * which the stand-in does not draw.
     */
    public PropertyPageFactory (String title, String description, Icon icon)
    {
    }

    public abstract PropertyPage createPropertyPage ();
}
