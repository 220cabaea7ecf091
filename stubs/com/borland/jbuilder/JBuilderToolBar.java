// Stand-in of the JBuilder OpenTools API (host IDE, not served): the tool bar's groups of actions.
package com.borland.jbuilder;

import java.util.ArrayList;
import java.util.List;

public class JBuilderToolBar
{
    public static final List GROUP_BuildBar = new ArrayList ();
}
