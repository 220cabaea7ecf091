// Stand-in of the JBuilder OpenTools API (host IDE, not served): a second node for the same file.
package com.borland.primetime.node;

public class DuplicateNodeException
    extends Exception
{
    public DuplicateNodeException (String message)
    {
        super (message);
    }
}
