package kodo.jdbc.ide.meta.actions;

import javax.swing.Action;

/**
 * Base interface for workbench actions.
 *
 **/
public interface WorkbenchAction
    extends Action {
    /**
     * Enable or disable the action.
     */
    public void checkEnabled();

    /**
     * Return true if the action is enabled. This is equivalent to
     * {@link #isEnabled}.
     */
    public boolean isActionEnabled();

    /**
     * The user-friendly name of the action.
     */
    public String getLabel();

    /**
     * The category of the action.
     */
    public String getCategory();
}
