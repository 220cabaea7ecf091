package com.belridex.ide.util;

import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.ui.FilePicker;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import serp.util.Localizer;

/*
 * Displays a URL by launching an external browser, trying a list of
 * platform launchers and asking the user to locate a browser if all fail.
 */
public class URLLauncher {
    private static final Localizer _loc = Localizer.forPackage
	    (URLLauncher.class);
    /**
     * A browser the user picked is kept for later calls in this JVM and is tried first.
     */
    private static File launcher = null;

    public static void launch (URL url) {
	String os = System.getProperty ("os.name").toLowerCase ();
	String ext = url.toExternalForm ();

	List cmds = new LinkedList ();

	// first make sure the user hasn't already set a launcher.
	if (launcher != null)
	    cmds.add (launcher.getAbsolutePath ());

	// generic URL handler on Windows
	if (os.indexOf ("windows") != -1)
	    cmds.add ("rundll32 url.dll,FileProtocolHandler");

	// Mac OS URL launcher
	if (os.indexOf ("mac") != -1)
	    cmds.add ("open");

	// Unix browsers
	if (new File ("/dev/null").exists ()) {
	    cmds.add ("gnome-moz-remote --newwin");
	    cmds.add ("mozilla");
	    cmds.add ("netscape");
	}

	// give the user some assistance if we couldn't find the
	// right launcher
	if (cmds.size() == 0) 
	{
	    File f = FilePicker.loadFile(_loc.get ("locate-browser"));
	    if(f != null)
	    {
		launcher = f;
		cmds.add (f.getAbsolutePath ());
	    }
	}

	List errors = new ArrayList ();
	boolean success = false;
	// Stops at the first command that succeeds; every failure is kept for the final error dialog.
	for(Iterator i = cmds.iterator (); !success && i.hasNext ();) {
	    String cmd = (String) i.next ();
	    try {
		exec (cmd, ext);
		success = true;
	    } catch (Throwable t) {
		errors.add (t);
	    }
	}

	// all the default commands failed.  Give the user one
	// more chance.
	if (!success)
	    try {
		File f = FilePicker.loadFile (_loc.get ("locate-browser"));
		if (f != null) {
		    launcher = f;
		    exec (f.getAbsolutePath (), ext);
		    success = true;
		}
	    } catch (Throwable t) {
		errors.add (t);
	    }

	if (!success) {
	    ExceptionPanel.showErrorDialog (null,
		_loc.get ("browser-failed", ext),
		(Throwable []) errors.toArray (new Throwable [0]));
	}
    }

    private static void exec (String cmd, String arg) throws Exception {
	// Command and URL are joined with a space and split on whitespace by Runtime.exec, so
	// multi-word commands become program plus arguments.
	String fullCmd = cmd + " " + arg;
	Process p = Runtime.getRuntime ().exec (fullCmd);
	// A launcher that exits within a few seconds with a nonzero code counts as
	// failure; one still running then is taken to have started the browser.
	if (!p.waitFor (3, TimeUnit.SECONDS))
	    return;
	int exit = p.exitValue ();
	if (exit != 0)
	    throw new IOException (_loc.get ("launch-failed", fullCmd, exit
		+ ""));
    }

    public static void main (String [] args) throws Exception {
	launch (new URL (args [0]));
    }
}
