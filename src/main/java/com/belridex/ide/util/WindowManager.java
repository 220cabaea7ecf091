/*
 * Saves and restores component bounds in the shared Storage for this class, under the keys
 * "id-loc" and "id-dim" holding "x-y" and "width-height". restore reads the stored values, keeps
 * the given point and size when they are absent or unparseable, sets the bounds and records the
 * component's id. remember writes the current bounds of a registered component, and forget clears
 * its keys and unregisters it. All three hold the _map lock.
 */
package com.belridex.ide.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Helper class that stores the positions of windows.
 */
public class WindowManager {
    /**
     * Runs during class initialization, so Storage.initialize must have been called before this
     * class is first used.
     */
    private static Storage _storage = Storage.forClass
        (WindowManager.class);
    /**
     * Setting the system property windowmanager.debug to "true" ignores the stored values.
     */
    private static final boolean DEBUG = 
        "true".equals(System.getProperty("windowmanager.debug"));

    public static void restore(String id, JComponent c, Point p) {
        // The component's preferred size is the fallback size.
        restore(id, c, p, c.getPreferredSize());
    }

    private static Map _map = new HashMap();
    public static void restore(String id, Component c, Point p, Dimension d) {
        synchronized(_map) {
            // Checks the registered ids, so restoring a second component under an id already in
            // use throws.
            if(_map.containsValue(id))
                throw new IllegalArgumentException
                    (new StringBuffer().append("reregistered:").
                    append(id).toString());

            String point = _storage.getProperty
                (new StringBuffer().append(id).append(SEP).
                append(LOC).toString());
            // An empty string makes parsing fail, which keeps the given point.
            if(DEBUG) point = "";
            try {
                // The search starts at 1 so a leading minus sign is not taken for the separator:
                // "-20-40" gives index 3, x = -20 and y = 40.
                int index = point.indexOf(SEP, 1);
                p = new Point(Integer.parseInt(point.substring(0, index)),
                    Integer.parseInt(point.substring(index + 1)));
            } catch(Exception e) {}
            point = _storage.getProperty
                (new StringBuffer().append(id).append(SEP).
                append(DIM).toString());
            if(DEBUG) point = "";
            try {
                // For "300-200" the index is 3, giving width 300 and height 200.
                int index = point.indexOf(SEP);
                d = new Dimension(Integer.parseInt(point.substring(0, index)),
                    Integer.parseInt(point.substring(index + 1)));
            } catch(Exception e) {}

            // Uses the stored values when both parsed, otherwise the caller's.
            c.setBounds(p.x, p.y, d.width, d.height);
            _map.put(c, id);
        }
    }

    public static void forget(Component c) {
        synchronized(_map) {
            String id = (String) _map.get(c);
            // Setting null removes the key through Storage, which saves the file.
            _storage.setProperty
                (new StringBuffer().append(id).append(SEP).
                append(LOC).toString(), null);
            _storage.setProperty
                (new StringBuffer().append(id).append(SEP).
                append(DIM).toString(), null);
            _map.remove(c);
        }
    }

    public static void remember(Component c) {
        synchronized(_map) {
            String id = (String) _map.get(c);
            // Components that were never restored are ignored.
            if(id == null) return;
            Rectangle r = c.getBounds();
            // Each setProperty saves the file on a change, so one call can write it twice.
            _storage.setProperty
                (new StringBuffer().append(id).append(SEP).
                append(LOC).toString(), new StringBuffer().append(r.x).
                append(SEP).append(r.y).toString());
            _storage.setProperty
                (new StringBuffer().append(id).append(SEP).
                append(DIM).toString(), new StringBuffer().append(r.width).
                append(SEP).append(r.height).toString());
        }
    }

    /**
     * Separator inside window keys and values, distinct from Storage.SEP.
     */
    private static final String SEP = "-";
    private static final String LOC = "loc";
    private static final String DIM = "dim";
}
