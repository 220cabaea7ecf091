/*
 * Editor action with S as both accelerator and mnemonic that hands saving to the editing pane;
 * NAME exposes the localized label.
 */
package kodo.jdbc.ide.meta.editor;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.actions.AbstractWorkbenchAction;

import serp.util.Localizer;

public class SaveEditorAction
    extends AbstractEditorAction
{
    private static final Localizer _loc = Localizer
        .forPackage (SaveEditorAction.class);

    public static final String NAME = _loc.get ("editing-save");

    private static final Icon ICON = AbstractWorkbenchAction.getIcon
        (SaveEditorAction.class);

    public SaveEditorAction (WorkbenchController workbench)
    {
        super (NAME, ICON, workbench);
        setAcceleratorKey (KeyEvent.VK_S);
        setMnemonicKey (KeyEvent.VK_S);
    }

    public void safeActionPerformed ()
    {
        // The editing pane decides what gets saved.
        getEditingPane ().save ();
    }
}
