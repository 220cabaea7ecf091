// Stand-in of the JBuilder OpenTools API (host IDE, not served): a failure of the virtual file system.
package com.borland.primetime.vfs;

public class VFSException
    extends Exception
{
    public VFSException (String message)
    {
        super (message);
    }
}
