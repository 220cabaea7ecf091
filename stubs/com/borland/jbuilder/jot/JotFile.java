// Stand-in of the JBuilder OpenTools API (host IDE, not served): a parsed Java file.
package com.borland.jbuilder.jot;

public interface JotFile
{
    public String getPackage ();

    public JotClass[] getClasses ();
}
