/*
 * Produces a new StateClassAccessor on each call, built either from an object or from a class plus
 * context.
 */
package kodo.beans;

import javax.jdo.PersistenceManager;

/**
 * Creates instances of StateClassAccessor.
 */
public class StateClassAccessorFactory
    implements ClassAccessorFactory {

    public ClassAccessor getClassAccessor(Object forObject) {
        return new StateClassAccessor(forObject);
    }

    public ClassAccessor getClassAccessor (Class forClass, Object context) {
        // The context must be a PersistenceManager, since any other non-null type fails this cast
        // with ClassCastException.
        return new StateClassAccessor(forClass, (PersistenceManager)context);
    }
}
