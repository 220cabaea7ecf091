// Stand-in of the NetBeans 3 Open API (host not served): a wizard and its panels.
package org.openide;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeListener;

import org.openide.util.HelpCtx;

/**
 * A wizard keeping the properties its panels store.
 */
public class WizardDescriptor {

    private final Map _props = new HashMap ();

    public synchronized void putProperty (String name, Object value) {
        _props.put (name, value);
    }

    public synchronized Object getProperty (String name) {
        return _props.get (name);
    }

    /**
     * One step of a wizard.
     */
    public interface Panel {

        Component getComponent ();

        HelpCtx getHelp ();

        void readSettings (Object settings);

        void storeSettings (Object settings);

        boolean isValid ();

        void addChangeListener (ChangeListener l);

        void removeChangeListener (ChangeListener l);
    }

    /**
     * The order of the panels of a wizard.
     */
    public interface Iterator {

        Panel current ();

        String name ();

        boolean hasNext ();

        boolean hasPrevious ();

        void nextPanel ();

        void previousPanel ();

        void addChangeListener (ChangeListener l);

        void removeChangeListener (ChangeListener l);
    }
}
