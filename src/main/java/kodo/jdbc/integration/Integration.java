package kodo.jdbc.integration;

import com.belridex.ide.util.IconManager;

import javax.swing.ImageIcon;

/**
 * Resources shared by the IDE plug-ins. The icons are loaded from this
 * package.
 */
public class Integration
{
    /**
     * Built eagerly at class load; the private constructor keeps this the only instance.
     */
    private static final Integration _instance = new Integration ();

    private Integration ()
    {
    }

    public static Integration getIntegration ()
    {
        return _instance;
    }

    /**
     * Return the plug-in icon with the given file name.
     */
    public ImageIcon getIcon (String name)
    {
        // Names resolve relative to this class, so the icon files must sit in its package.
        return IconManager.getIcon (Integration.class, name);
    }
}
