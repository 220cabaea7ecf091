// Stand-in of the JBuilder OpenTools API (host IDE, not served): the property dialog; remembers the page last shown.
package com.borland.primetime.properties;

public class PropertyDialog
{
    static Object _last;

    public static Object getLastSelectedPage ()
    {
        return _last;
    }
}
