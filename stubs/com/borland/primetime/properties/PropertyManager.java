// Stand-in of the JBuilder OpenTools API (host IDE, not served): the registered property groups and their dialog.
package com.borland.primetime.properties;

import com.borland.primetime.ide.Browser;

import java.util.ArrayList;
import java.util.List;

public class PropertyManager
{
    private static final List _groups = new ArrayList ();

    public static void registerPropertyGroup (PropertyGroup group)
    {
        _groups.add (group);
        group.initializeProperties ();
    }

    /**
     * Show the pages of the groups for the topic as if the user pressed
     * OK at once: each page reads its properties, and when all are valid
     * each writes them. The stand-in shows no window.
     *
     * @return whether the pages were written
     */
    public static boolean showPropertyDialog (Browser browser, String title,
        Object topic, Object selected)
    {
        List pages = new ArrayList ();
        for (int i = 0; i < _groups.size (); i++)
        {
            PropertyPageFactory factory = ((PropertyGroup) _groups.get (i)).
                getPageFactory (topic);
            if (factory == null)
                continue;
            PropertyPage page = factory.createPropertyPage ();
            page.readProperties ();
            pages.add (page);
            PropertyDialog._last = page;
        }
        for (int i = 0; i < pages.size (); i++)
            if (!((PropertyPage) pages.get (i)).isPageValid ())
                return false;
        for (int i = 0; i < pages.size (); i++)
            ((PropertyPage) pages.get (i)).writeProperties ();
        return true;
    }
}
