// Stand-in of the JBuilder OpenTools API (host IDE, not served): a plug-in's part of the property dialogs.
package com.borland.primetime.properties;

public interface PropertyGroup
{
    /**
     * Called once when the group is registered.
     */
    public void initializeProperties ();

    /**
     * The page for the topic, or null for none.
     */
    public PropertyPageFactory getPageFactory (Object topic);
}
