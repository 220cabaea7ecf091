// Stand-in of the JBuilder OpenTools API (host IDE, not served): an action the host updates before showing it.
package com.borland.primetime.actions;

import javax.swing.AbstractAction;

public abstract class UpdateAction
    extends AbstractAction
{
    private final String _shortText;

    public UpdateAction (String shortText)
    {
        super (shortText);
        _shortText = shortText;
    }

    public String getShortText ()
    {
        return _shortText;
    }

    /**
     * Called before the action is shown; does nothing by default.
     */
    public void update (Object source)
    {
    }
}
