// Stand-in of the NetBeans 3 Open API (host not served): an object shared per class.
package org.openide.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * An object of which there is one instance per class, with bound
 * properties.
 */
public abstract class SharedClassObject implements Externalizable {

    private static final Map _instances = new HashMap ();

    private final PropertyChangeSupport _support =
        new PropertyChangeSupport (this);
    private final Object _lock = new Object ();

    /**
     * The instance of the given class, made if asked and there is none.
     */
    public static SharedClassObject findObject (Class type, boolean create) {
        synchronized (_instances) {
            SharedClassObject obj = (SharedClassObject) _instances.get (type);
            if (obj == null && create) {
                try {
                    obj = (SharedClassObject) type.newInstance ();
                } catch (Exception e) {
                    throw new IllegalStateException (e.toString (), e);
                }
                _instances.put (type, obj);
            }
            return obj;
        }
    }

    protected final Object getLock () {
        return _lock;
    }

    public final void addPropertyChangeListener (PropertyChangeListener l) {
        _support.addPropertyChangeListener (l);
    }

    protected void firePropertyChange (String name, Object oldVal,
        Object newVal) {
        _support.firePropertyChange (name, oldVal, newVal);
    }

    /**
     * Nothing is written or read here; NetBeans stores the object's properties.
     */
    public void writeExternal (ObjectOutput out) throws IOException {
    }

    public void readExternal (ObjectInput in)
        throws IOException, ClassNotFoundException {
    }
}
