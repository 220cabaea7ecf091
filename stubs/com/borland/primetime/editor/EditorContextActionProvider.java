// Stand-in of the JBuilder OpenTools API (host IDE, not served): gives the action of an editor context menu.
package com.borland.primetime.editor;

import javax.swing.Action;

public interface EditorContextActionProvider
{
    /**
     * The action for the editor, or null for none.
     */
    public Action getContextAction (EditorPane editor);

    /**
     * Where the action goes in the menu.
     */
    public int getPriority ();
}
