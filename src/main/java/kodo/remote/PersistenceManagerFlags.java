/*
 * Serializable snapshot of seven persistence manager and transaction settings. latest copies them
 * from a manager and reports whether any changed since the last copy, and synch writes the stored
 * values onto a manager. The manager passed in must also implement Transaction and
 * PersistenceManager, or the casts throw ClassCastException.
 */
package kodo.remote;

import java.io.Serializable;

import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;

import kodo.runtime.KodoPersistenceManager;

/**
 * Status flags on a PersistenceManager.
 *
  */
class PersistenceManagerFlags
    implements Serializable {

    private boolean _nontransRead = false;
    private boolean _nontransWrite = false;
    private boolean _retainValues = false;
    private boolean _restoreValues = false;
    private boolean _optimistic = false;
    private boolean _multithreaded = false;
    private boolean _retainValuesOpt = false;

    /**
     * Sync up the flags.
     * Returns whether changes were made.
     */
    public boolean latest(KodoPersistenceManager pm) {
        // Each flag is stored even when unchanged, and ret goes true if any one differs. Example:
        // a new instance holds all false, so a manager with only optimistic on returns true; a
        // second call with no change returns false.
        boolean ret = false;
        boolean val = ((Transaction) pm).getNontransactionalRead();
        if (val != _nontransRead)
            ret = true;
        _nontransRead = val;

        val = ((Transaction) pm).getNontransactionalWrite();
        if (val != _nontransWrite)
            ret = true;
        _nontransWrite = val;

        val = ((Transaction) pm).getRetainValues();
        if (val != _retainValues)
            ret = true;
        _retainValues = val;

        val = ((Transaction) pm).getRestoreValues();
        if (val != _restoreValues)
            ret = true;
        _restoreValues = val;

        val = ((Transaction) pm).getOptimistic();
        if (val != _optimistic)
            ret = true;
        _optimistic = val;

        val = ((PersistenceManager) pm).getMultithreaded();
        if (val != _multithreaded)
            ret = true;
        _multithreaded = val;

        val = pm.getRetainValuesInOptimistic();
        if (val != _retainValuesOpt)
            ret = true;
        _retainValuesOpt = val;
        return ret;
    }

    /**
     * Sets all seven settings in the same order as latest, with no check for change.
     */
    public void synch(KodoPersistenceManager pm) {
        ((Transaction) pm).setNontransactionalRead(_nontransRead);
        ((Transaction) pm).setNontransactionalWrite(_nontransWrite);
        ((Transaction) pm).setRetainValues(_retainValues);
        ((Transaction) pm).setRestoreValues(_restoreValues);
        ((Transaction) pm).setOptimistic(_optimistic);
        ((PersistenceManager) pm).setMultithreaded(_multithreaded);
        pm.setRetainValuesInOptimistic(_retainValuesOpt);
    }

    /**
     * Prints one tab-indented line per flag under a heading line.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("PersistenceManagerFlags:");
        buf.append("\n\tNontransactionalRead:").append(_nontransRead);
        buf.append("\n\tNontransactionalWrite:").append(_nontransWrite);
        buf.append("\n\tRetainValues:").append(_retainValues);
        buf.append("\n\tRestoreValues:").append(_restoreValues);
        buf.append("\n\tOptimistic:").append(_optimistic);
        buf.append("\n\tMultithreaded:").append(_multithreaded);
        buf.append("\n\tRetainValuesInOptimistic:").append(_retainValuesOpt);
        return buf.toString();
    }
}
