// Stand-in of the JBuilder OpenTools API (host IDE, not served): a page of a property dialog.
package com.borland.primetime.properties;

import com.borland.primetime.help.HelpTopic;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class PropertyPage
    extends JPanel
{
    private String _error;

    public PropertyPage (LayoutManager layout)
    {
        super (layout);
    }

    public abstract void readProperties ();

    public abstract void writeProperties ();

    public abstract HelpTopic getHelpTopic ();

    public boolean isPageValid ()
    {
        _error = null;
        return true;
    }

    /**
     * Show why the page is not valid.
     */
    public void reportValidationError (Component component, String message)
    {
        _error = message;
    }

    /**
     * The message last reported, or null.
     */
    public String getValidationError ()
    {
        return _error;
    }
}
