package com.belridex.ide.util;

import com.belridex.ide.IdeException;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import serp.util.Localizer;
import serp.util.ReferenceMap;

/**
 * Manages cached retrieval of icons.
 */
public class IconManager
{
    private static final Localizer _loc = Localizer.forPackage(IconManager.class);
    /**
     * Keyed by Class with collectable references, so a manager can be dropped and rebuilt, losing
     * icons added through store.
     */
    private static final Map _managers = new ReferenceMap(2, 0);
    private final Map _icons = new HashMap();
    private ClassLoader _loader = null;
    private String _file = null;

    private IconManager(String name, ClassLoader loader)
    {
        // Removes the simple class name, leaving the package, so com.x.Foo looks for icons under
        // com/x/.
        int index = name.lastIndexOf('.');
        if (index >= 0) {
            _file = name.substring(0, index);
        } else {
            _file = name;
        }

        _loader = loader;
    }

    /**
     * Returns the icon with the given name.
     */
    public synchronized ImageIcon getIcon(String iconName)
    {
        ImageIcon icon = (ImageIcon) _icons.get(iconName);
        if (icon == null)
        {
            // Example: class com.x.Foo and name "a.gif" give resource path "com/x/a.gif", relative
            // to the class loader.
            String name = _file.replace('.', '/') + '/' + iconName;
            try
            {
                // A missing resource gives a null URL, and the failure is rethrown as
                // IdeException, so callers never get null.
                icon = new ImageIcon(_loader.getResource(name));
                _icons.put(iconName, icon);
            } catch (Exception ioe) {
                throw new IdeException(_loc.get("icon-io", name, ioe), ioe);
            }
        }
        return icon;
    }

    /**
     * Stores the given icon to be looked up later by the given name.
     */
    public synchronized void store(ImageIcon icon, String name)
    {
        _icons.put(name, icon);
    }

    /**
     * Returns the IconManager for the given class.
     */
    public synchronized static IconManager forClass(Class c)
    {
        IconManager mgr = (IconManager) _managers.get(c);
        if (mgr == null)
        {
            // A class loaded by the bootstrap loader has a null loader, and its lookups then fail
            // in getIcon.
            mgr = new IconManager(c.getName(), c.getClassLoader());
            _managers.put(c, mgr);
        }
        return mgr;
    }

    /**
     * Returns the icon with the given name for the given class.
     */
    public static ImageIcon getIcon(Class c, String iconName)
    {
        return forClass(c).getIcon(iconName);
    }
}
