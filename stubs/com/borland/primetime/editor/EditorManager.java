// Stand-in of the JBuilder OpenTools API (host IDE, not served): the editors and their context menu providers.
package com.borland.primetime.editor;

import java.util.ArrayList;
import java.util.List;

public class EditorManager
{
    private static final List _providers = new ArrayList ();

    public static void registerContextActionProvider
        (EditorContextActionProvider provider)
    {
        _providers.add (provider);
    }
}
