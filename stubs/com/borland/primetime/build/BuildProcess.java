// Stand-in of the JBuilder OpenTools API (host IDE, not served): a running build of a project; reports go to the active browser's message view.
package com.borland.primetime.build;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.MessageCategory;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BuildProcess
{
    private static final MessageCategory CATEGORY = new MessageCategory
        ("Build");

    private final Project _project;
    private final Map _tasks = new LinkedHashMap ();

    public BuildProcess (Project project)
    {
        _project = project;
    }

    public Project getProject ()
    {
        return _project;
    }

    /**
     * The task of the given class in this build, made on first call.
     */
    public BuildTask getBuildTask (Class type)
    {
        BuildTask task = (BuildTask) _tasks.get (type);
        if (task == null)
        {
            try
            {
                task = (BuildTask) type.newInstance ();
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException (e.toString (), e);
            }
            _tasks.put (type, task);
        }
        return task;
    }

    /**
     * Run the tasks in the order they were made, up to the first that
     * stops the build.
     */
    boolean runTasks ()
    {
        for (Iterator i = _tasks.values ().iterator (); i.hasNext ();)
            if (!((BuildTask) i.next ()).build (this))
                return false;
        return true;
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
