// Stand-in of the JBuilder OpenTools API (host IDE, not served): the message pane; collects its lines.
package com.borland.primetime.ide;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class MessageView
{
    private final List _lines = new ArrayList ();

    public void addMessage (MessageCategory category, String text, Icon icon)
    {
        _lines.add (category + ": " + text);
    }

    /**
     * The lines shown, each as "category: text".
     */
    public List getMessages ()
    {
        return _lines;
    }
}
