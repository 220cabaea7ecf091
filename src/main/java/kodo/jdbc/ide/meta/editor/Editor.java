/*
 * Contract for an editor shown in a tab: component, label, icon, id, its factory, save, activation
 * and close callbacks, and a context pane.
 */
package kodo.jdbc.ide.meta.editor;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A visual object for manipulating some data.
 *
 */
public interface Editor 
{

     JComponent getComponent();
     String getLabel();
     Icon getIcon();
     String getId();

     EditorFactory getFactory();

     void save();
 
     void notifyActivate();
     void notifyClose();

     ContextPane getContextPane();
}
