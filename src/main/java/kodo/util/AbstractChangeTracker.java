package kodo.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base change tracker: holds the added, removed and changed elements;
 * subclasses decide how each change combines with earlier ones.
 */
public abstract class AbstractChangeTracker
    implements ChangeTracker
{
    protected Collection add = null;
    protected Collection rem = null;
    protected Collection change = null;

    private boolean _tracking = false;
    /**
     * Auto-off is on unless a subclass or caller turns it off.
     */
    private boolean _autoOff = true;
    private int _seq = 0;

    /**
     * Whether tracking stops by itself once the changes are as many as the
     * elements, when rewriting everything costs no more.
     */
    public boolean getAutoOff() {
        return _autoOff;
    }

    public void setAutoOff(boolean autoOff) {
        _autoOff = autoOff;
    }

    public boolean isTracking() {
        return _tracking;
    }

    public void startTracking() {
        // Starting or stopping drops every recorded change. The collections stay null until the
        // first change arrives.
        _tracking = true;
        add = null;
        rem = null;
        change = null;
    }

    public void stopTracking() {
        _tracking = false;
        add = null;
        rem = null;
        change = null;
    }

    public Collection getAdded() {
        // Collections.EMPTY_LIST is immutable, so callers must not add to what these getters
        // return.
        return (add == null) ? Collections.EMPTY_LIST : add;
    }

    public Collection getRemoved() {
        return (rem == null) ? Collections.EMPTY_LIST : rem;
    }

    public Collection getChanged() {
        return (change == null) ? Collections.EMPTY_LIST : change;
    }

    public int getNextSequence() {
        return _seq;
    }

    public void setNextSequence(int seq) {
        _seq = seq;
    }

    /**
     * Record an added element, if tracking.
     */
    public void added(Object val) {
        // Changes made while not tracking are dropped, not queued.
        if (_tracking)
            add(val);
    }

    /**
     * Record a removed element, if tracking.
     */
    public void removed(Object val) {
        if (_tracking)
            remove(val);
    }

    /**
     * Record a changed element, if tracking.
     */
    public void changed(Object val) {
        if (_tracking)
            change(val);
    }

    /**
     * A new set for recording changes, in the order they happen.
     */
    protected Set newSet() {
        // LinkedHashSet keeps the order of the changes and records a repeated element once.
        return new LinkedHashSet();
    }

    protected abstract void add(Object val);

    protected abstract void remove(Object val);

    protected abstract void change(Object val);
}
