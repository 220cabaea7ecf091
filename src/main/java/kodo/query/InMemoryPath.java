/*
 * Records a chain of field reads and type checks, then replays it against a candidate object in
 * memory. Calls to get and castTo append to one ordered action list. evaluate walks that list:
 * each class action checks the current object, and each field action replaces the current object
 * with that field's fetched value. An object that no persistence manager holds is made
 * transactional in the given manager only long enough to fetch the field, then made transient
 * again.
 */
package kodo.query;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * In memory path tracking.
 *
 */
class InMemoryPath extends InMemoryValue
    implements Path {

    /**
     * Caches the class used as the localizer's package key and is filled during static
     * initialization.
     */
    static Class pathClass;

    private static final Localizer _loc = Localizer.forPackage
        ((pathClass == null) ? (pathClass = classForName("kodo.query.Path"))
            : pathClass);

    /**
     * Holds actions in call order: a FieldMetaData entry means fetch that field, and a Class entry
     * means check the current value's type.
     */
    private final Collection _actions = new LinkedList();

    ////////////
    // Paths
    ////////////

    public void get(FieldMetaData field) {
        _actions.add(field);
    }

    public boolean isVariable() {
        return false;
    }

    public void castTo(Class type) {
        _actions.add(type);
    }

    public Object evaluate(Object candidate, Object orig,
        KodoPersistenceManager pm, Map params) {
        KodoPersistenceManager tmpPM;
        KodoStateManager sm;
        Object tmpCandidate = null;
        boolean tmpPersist;
        for (Iterator itr = _actions.iterator(); itr.hasNext();) {
            tmpPersist = false;
            Object action = itr.next();
            if (action instanceof Class) {
                // A null value passes a type check unchanged, so the next field action throws
                // NullPointerException on it instead.
                if (candidate == null || ((Class) action).isInstance
                    (candidate))
                    continue;
                // The collection evaluate in InMemoryValue and the ordering comparator catch this
                // and treat the value as null.
                throw new ClassCastException();
            }

            if (candidate == null)
                throw new NullPointerException();

            tmpPM = (KodoPersistenceManager) JDOHelper.getPersistenceManager
                (candidate);
            // An object with no manager borrows pm so that a state manager exists for the fetch;
            // tmpCandidate keeps that object because candidate is reassigned below.
            if (tmpPM == null) {
                tmpPM = pm;
                ((PersistenceManager) tmpPM).makeTransactional(candidate);
                tmpPersist = true;
                tmpCandidate = candidate;
            }

            try {
                sm = tmpPM.getStateManager(candidate);
                candidate = sm.fetchField(((FieldMetaData) action).getIndex(),
                    true);
            } finally {
                // The finally block undoes the temporary makeTransactional even when the fetch
                // throws, so the caller's object goes back to transient.
                if (tmpPersist)
                    ((PersistenceManager) tmpPM).makeTransient(tmpCandidate);
            }
        }
        // With no recorded actions, the candidate comes back unchanged.
        return candidate;
    }

    /**
     * Turns the checked ClassNotFoundException into an error so that the call can run inside a
     * static field initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
