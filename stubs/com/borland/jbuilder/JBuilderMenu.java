// Stand-in of the JBuilder OpenTools API (host IDE, not served): the main menu's groups of actions.
package com.borland.jbuilder;

import java.util.ArrayList;
import java.util.List;

public class JBuilderMenu
{
    public static final List GROUP_Tools = new ArrayList ();
}
