// Stand-in of the JBuilder OpenTools API (host IDE, not served): a class of a parsed Java file.
package com.borland.jbuilder.jot;

public class JotClass
{
    private final String _name;

    JotClass (String name)
    {
        _name = name;
    }

    /**
     * The fully qualified name.
     */
    public String getName ()
    {
        return _name;
    }
}
