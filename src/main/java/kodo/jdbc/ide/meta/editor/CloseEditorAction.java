/*
 * Closes the editing pane's active editor when performed. The label comes from the shared CLOSE
 * constant and the icon is looked up for this class. W is set as the accelerator key and C as the
 * mnemonic.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.IdeConstants;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.actions.AbstractWorkbenchAction;

import serp.util.Localizer;

public class CloseEditorAction
	extends AbstractEditorAction
{
	private static final Localizer _loc = Localizer.forPackage
		(CloseEditorAction.class);
	private static final Icon ICON = AbstractWorkbenchAction.getIcon
		(CloseEditorAction.class);

    public CloseEditorAction(WorkbenchController workbench) 
	{
        super(IdeConstants.CLOSE, ICON, workbench);
        this.setAcceleratorKey(KeyEvent.VK_W);
        this.setMnemonicKey(KeyEvent.VK_C);
	}
	
    public void safeActionPerformed() 
    {
        getEditingPane().closeActive();
	}
}
