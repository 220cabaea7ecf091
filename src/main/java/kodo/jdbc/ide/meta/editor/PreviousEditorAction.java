/*
 * Editor action bound to the open-bracket key that asks the editing pane to switch to the previous
 * editor.
 */
package kodo.jdbc.ide.meta.editor;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.actions.AbstractWorkbenchAction;

import serp.util.Localizer;

public class PreviousEditorAction
    extends AbstractEditorAction
{
    private static final Localizer _loc = Localizer
        .forPackage (PreviousEditorAction.class);

    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (PreviousEditorAction.class);

    public PreviousEditorAction (WorkbenchController workbench)
    {
        super (_loc.get ("editing-prev"), ICON, workbench);
        setAcceleratorKey (KeyEvent.VK_OPEN_BRACKET);
    }

    public void safeActionPerformed ()
    {
        // The argument is an offset from the current editor, so -1 means one step back.
        getEditingPane ().changeEditor (-1);
    }
}
