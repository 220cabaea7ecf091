// Stand-in of the JBuilder OpenTools API (host IDE, not served): a tab of the message view.
package com.borland.primetime.ide;

public class MessageCategory
{
    private final String _title;

    public MessageCategory (String title)
    {
        _title = title;
    }

    public String toString ()
    {
        return _title;
    }
}
