package kodo.util;

import java.util.Map;

/**
 * ChangeTracker implementation for Map implementations.
 *
 * @see ProxyMap
 */
public class MapChangeTracker
    extends AbstractChangeTracker 
{
    private final Map _map;

    /**
     * @param map the Map that changes are being tracked for
     */
    public MapChangeTracker(Map map) {
        _map = map;
    }

    /**
     * Record that the given key was added to the map.
     */
    protected void add(Object key) {
        // Re-adding a key that was removed while tracking counts as a change, not an add.
        if (rem != null && rem.remove(key)) {
            if (change == null)
                change = newSet();
            change.add(key);
        }
        else if (getAutoOff() && (getAdded().size() + getChanged().size() +
            getRemoved().size()) >= _map.size())
            stopTracking();
        else {
            if (this.add == null)
                this.add = newSet();
            this.add.add(key);
        }
    }

    /**
     * Record that the given key was removed from the map.
     */
    protected void remove(Object key) {
        // a removed key is no longer changed; removing a key that was
        // added since tracking began just cancels the add
        if (change != null)
            change.remove(key);
        // Only keys that were not added since tracking began are recorded as removed; removing a
        // fresh add just cancels it.
        if (this.add == null || !this.add.remove(key)) {
            if (getAutoOff() && (getAdded().size() + getChanged().size() +
                getRemoved().size()) >= _map.size())
                stopTracking();
            else {
                if (rem == null)
                    rem = newSet();
                rem.add(key);
            }
        }
    }

    /**
     * Record that the given key was changed in the map.
     */
    protected void change(Object key) {
        // A key that is already changed or newly added needs no extra record; an add already
        // covers its current value.
        if ((change != null && change.contains(key))
            || (this.add != null && this.add.contains(key)))
            return;

        if (getAutoOff() && (getAdded().size() + getChanged().size() +
            getRemoved().size()) >= _map.size())
            stopTracking();
        else {
            if (change == null)
                change = newSet();
            change.add(key);
        }
    }
}
