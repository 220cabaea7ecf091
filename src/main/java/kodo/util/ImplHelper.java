/*
 * A singleton, created when the class initializes, registers itself with JDOImplHelper and relays
 * each class-registration event to its own listeners, which are kept in a ReferenceCollection. A
 * listener added through addRegisterClassListener is stored first and then told about every class
 * already registered, so it learns of both earlier and later registrations.
 */
package kodo.util;

import java.util.Collection;
import java.util.Iterator;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.RegisterClassEvent;

import serp.util.Localizer;
import serp.util.ReferenceCollection;

/**
 * Use this class to access the JDOImplHelper instance.
 */
public class ImplHelper
    implements javax.jdo.spi.RegisterClassListener
{
    /**
     * Building this instance during class initialization is what attaches it to JDOImplHelper.
     */
    private static final ImplHelper _singleton = new ImplHelper();

    private JDOImplHelper _helper;
    private final ReferenceCollection _listeners =
        new ReferenceCollection(2);

    /**
     * Private constructor; implements singleton property.
     */
    private ImplHelper() {
        try {
            _helper = JDOImplHelper.getInstance();
            
        } catch (SecurityException se) {
            // UserException is unchecked here, so a missing permission surfaces during class
            // initialization wrapped in an initializer error.
            throw new UserException(Localizer.forPackage(ImplHelper.class)
                .get("jdo-perm", se.getMessage()));
        }
        _helper.addRegisterClassListener(this);
    }

    /**
     * Return the JDOImplHelper instance.
     */
    public static JDOImplHelper getJDOHelper() {
        return _singleton._helper;
    }

    /**
     * Add a register listener.
     */
    public static void addRegisterClassListener(RegisterClassListener rcl) {
        if (rcl == null)
            return;

        // The listener is stored before the replay, so classes registered from now on reach it
        // through registerClass while those already known come from the loop below.
        synchronized (_singleton._listeners) {
            _singleton._listeners.add(rcl);
        }
        JDOImplHelper helper = _singleton._helper;
        Collection pcs = helper.getRegisteredClasses();
        Class currClass;
        for (Iterator itr = pcs.iterator(); itr.hasNext();) {
            currClass = (Class) itr.next();
            rcl.registerClass(currClass);
        }
    }

    /**
     * RegisterClassListener implementation; relays events to our
     * internal listeners.
     */
    public void registerClass(RegisterClassEvent ev) {
        // Holding the lock keeps the listener set from changing during iteration; each listener
        // runs while the lock is held.
        synchronized (_listeners) {
            for (Iterator itr = _listeners.iterator(); itr.hasNext();)
                ((RegisterClassListener) itr.next()).
                    registerClass(ev.getRegisteredClass());
        }
    }

    /**
     * Listener notified of the registration of classes.
     */
    public static interface RegisterClassListener {
        public void registerClass(Class pcClass);
    }
}
