/*
 * Panes that return a component when activated for an editor, later passivated.
 */
package kodo.jdbc.ide.meta.editor;

import javax.swing.JComponent;

public interface ContextPane
{
	public JComponent activate(EditingPane pane, Editor editor);
	
	public void passivate();
}
