package com.belridex.ide;

import com.belridex.conf.Configurations;
import com.belridex.log.Log;

import serp.util.Localizer;

/**
 * Definitions of special per-platform behavior.
 */
public abstract class IdePlatform
{
    private static final Localizer _loc = Localizer.forPackage(IdePlatform.class);

    /**
     * Set any system properties needed by the platform. The given adapter
     * must be associated with any system components that require per-platform
     * knowledge.
     */
    public abstract void setSystemProperties(IdePlatformAdapter adapter);

    /**
     * Register the given adapter on any system components that require 
     * per-platform knowledge.
     */
    public abstract void handleAdapter(IdePlatformAdapter adapter);

    /**
     * Values already set, for example on the command line, are kept.
     */
    public static void setSystemProperty(String prop, String value)
    {
        if (System.getProperty(prop) == null)
            System.setProperty(prop, value);
    }

    /**
     * Helper method to register the given adapter on a platform-specific
     * definition of this class.
     */
    public static void registerAdapter(IdePlatformAdapter adapter, Log log)
    {
        String cls = null;
        // The presence of mrj.version selects the Apple platform class. Otherwise no platform
        // class is named and only an info message is logged.
        if (System.getProperty("mrj.version") != null)
            cls = "com.belridex.ide.plaf.IdeApple";

        if (cls == null)
            log.info(_loc.get("ideplatform-noplatform"));
        try
        {
            // The platform class is loaded by name. Any failure creating or applying it is traced
            // and never stops startup.
            IdePlatform plaf = (IdePlatform) Configurations.createInstance(cls,
                IdePlatform.class.getClassLoader());
            // System properties are applied before the adapter is registered.
            plaf.setSystemProperties(adapter);
            plaf.handleAdapter(adapter);
        }
        catch (Exception e)
        {
            log.trace(_loc.get("ideplatform-error"), e);
        }
    }
}
