/*
 * Base for editor actions; isActionEnabled is final and returns the superclass's isEnabled, so
 * subclasses cannot change that answer.
 */
package kodo.jdbc.ide.meta.editor;

import javax.swing.Icon;

import kodo.jdbc.ide.meta.WorkbenchController;
import kodo.jdbc.ide.meta.actions.AbstractWorkbenchAction;

public abstract class AbstractEditorAction
	extends AbstractWorkbenchAction
{
	public AbstractEditorAction(String name, Icon icon, WorkbenchController workbench) 
	{
        super(name, icon, workbench);
	}
	
    /**
     * Same as the superclass's {@link #isEnabled}.
     */
    public final boolean isActionEnabled() 
    {
		return super.isEnabled();
	}
}
