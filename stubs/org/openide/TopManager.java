// Stand-in of the NetBeans 3 Open API (host not served): the IDE's central services.
package org.openide;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.openide.windows.InputOutput;
import org.openide.windows.WindowManager;

/**
 * The IDE's services: output tabs, window manager, error manager and
 * dialogs.
 */
public class TopManager {

    private static TopManager _default = new TopManager ();

    private final Map _ios = new HashMap ();
    private final WindowManager _windows = new WindowManager ();
    private final ErrorManager _errors = new ErrorManager ();

    public static TopManager getDefault () {
        return _default;
    }

    /**
     * Return the output tab of the given name, a new one if asked or if
     * there is none yet.
     */
    public synchronized InputOutput getIO (String name, boolean newIO) {
        InputOutput io = (InputOutput) _ios.get (name);
        if (io == null || newIO) {
            io = new InputOutput (name);
            _ios.put (name, io);
        }
        return io;
    }

    public WindowManager getWindowManager () {
        return _windows;
    }

    public ErrorManager getErrorManager () {
        return _errors;
    }

    /**
     * Show the descriptor in a modal dialog and return the chosen option.
     */
    public Object notify (NotifyDescriptor nd) {
        int type = nd.getOptionType ();
        if (type == NotifyDescriptor.DEFAULT_OPTION) {
            JOptionPane.showMessageDialog (null, nd.getMessage ());
            // Closing the box also gives OK_OPTION here, where NetBeans returns CLOSED_OPTION.
            return NotifyDescriptor.OK_OPTION;
        }
        return new Integer (JOptionPane.showConfirmDialog (null,
            nd.getMessage (), null, type));
    }
}
