/*
 * Editor action bound to the close-bracket key that asks the editing pane to switch to the next
 * editor.
 */
package kodo.jdbc.ide.meta.editor;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.actions.AbstractWorkbenchAction;

import serp.util.Localizer;

public class NextEditorAction
    extends AbstractEditorAction
{
    private static final Localizer _loc = Localizer
        .forPackage (NextEditorAction.class);

    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (NextEditorAction.class);

    public NextEditorAction (WorkbenchController workbench)
    {
        super (_loc.get ("editing-next"), ICON, workbench);
        setAcceleratorKey (KeyEvent.VK_CLOSE_BRACKET);
    }

    public void safeActionPerformed ()
    {
        // The argument is an offset from the current editor, so +1 means one step forward.
        getEditingPane ().changeEditor (1);
    }

}
