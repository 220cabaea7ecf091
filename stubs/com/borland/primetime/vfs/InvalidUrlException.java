// Stand-in of the JBuilder OpenTools API (host IDE, not served): a location that cannot be used.
package com.borland.primetime.vfs;

public class InvalidUrlException
    extends VFSException
{
    public InvalidUrlException (String message)
    {
        super (message);
    }
}
