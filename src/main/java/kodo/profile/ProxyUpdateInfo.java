package kodo.profile;

import java.io.Serializable;

import kodo.profile.proxies.ProfilingProxyStats;

/**
 * The use of one proxied collection or map field, counted as it happens.
 */
public class ProxyUpdateInfo
    implements ProfilingProxyStats, Serializable {

    /**
     * The field name is fixed; all counters and flags are guarded by this.
     */
    private final String _field;
    private int _size = 0;
    private int _accessed = 0;
    private int _added = 0;
    private int _set = 0;
    private int _removed = 0;
    /**
     * Flags only record that a call happened at least once, not how often.
     */
    private boolean _sizeCalled = false;
    private boolean _indexOfCalled = false;
    private boolean _containsCalled = false;
    private boolean _clearCalled = false;
    private boolean _retainCalled = false;

    /**
     * @param field the full name of the field
     */
    public ProxyUpdateInfo (String field) {
        _field = field;
    }

    public String getField () {
        return _field;
    }

    public synchronized int getSize () {
        return _size;
    }

    public synchronized int getAccessed () {
        return _accessed;
    }

    public synchronized int getAdded () {
        return _added;
    }

    public synchronized int getRemoved () {
        return _removed;
    }

    /**
     * Holds the latest size reported, not a running count.
     */
    public synchronized void setSize (int size) {
        _size = size;
    }

    public synchronized void setSizeCalled () {
        _sizeCalled = true;
    }

    public synchronized void incrementAccessed () {
        _accessed++;
    }

    /**
     * Counts add up across calls: incrementAddCalled() then incrementAddCalled(3) gives added=4.
     */
    public void incrementAddCalled () {
        incrementAddCalled (1);
    }

    public synchronized void incrementAddCalled (int count) {
        _added += count;
    }

    public synchronized void incrementSetCalled () {
        _set++;
    }

    public void incrementRemoveCalled () {
        incrementRemoveCalled (1);
    }

    public synchronized void incrementRemoveCalled (int count) {
        _removed += count;
    }

    public synchronized void setIndexOfCalled () {
        _indexOfCalled = true;
    }

    public synchronized void setContainsCalled () {
        _containsCalled = true;
    }

    public synchronized void setClearCalled () {
        _clearCalled = true;
    }

    public synchronized void setRetainCalled () {
        _retainCalled = true;
    }

    /**
     * Gives, for example, "a.B.c: size=2, accessed=5, added=4, set=0, removed=1, size()"; each
     * flag appears only once it is set.
     */
    public synchronized String toString () {
        StringBuffer buf = new StringBuffer (_field);
        buf.append (": size=").append (_size);
        buf.append (", accessed=").append (_accessed);
        buf.append (", added=").append (_added);
        buf.append (", set=").append (_set);
        buf.append (", removed=").append (_removed);
        if (_sizeCalled)
            buf.append (", size()");
        if (_indexOfCalled)
            buf.append (", indexOf()");
        if (_containsCalled)
            buf.append (", contains()");
        if (_clearCalled)
            buf.append (", clear()");
        if (_retainCalled)
            buf.append (", retainAll()");
        return buf.toString ();
    }
}
