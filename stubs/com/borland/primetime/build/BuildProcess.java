// Stand-in of the JBuilder OpenTools API (host IDE, not served): a running build of a project; reports go to the active browser's message view.
package com.borland.primetime.build;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.MessageCategory;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

public class BuildProcess
{
    private static final MessageCategory CATEGORY = new MessageCategory
        ("Build");

    private final Project _project;

    public BuildProcess (Project project)
    {
        _project = project;
    }

    public Project getProject ()
    {
        return _project;
    }

    public void fireBuildProblem (Node node, boolean error, String message,
        int line, int column, HelpTopic topic)
    {
        fireBuildMessage (null, message);
    }

    public void fireBuildMessage (String file, String message)
    {
        Browser browser = Browser.getActiveBrowser ();
        if (browser != null)
            browser.getMessageView ().addMessage (CATEGORY, message, null);
    }
}
