// Stand-in of the JBuilder OpenTools API (host IDE, not served): a page of the help.
package com.borland.primetime.help;

public interface HelpTopic
{
    public String getUrlString ();
}
