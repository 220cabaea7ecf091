package kodo.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ChangeTracker implementation for collections.
 *
 * @see ProxyCollection
 */
public class CollectionChangeTracker
    extends AbstractChangeTracker
{
    private final Collection _coll;
    private final boolean _dups;

    /**
     * @param coll the collection that changes are being tracked for
     * @param dups whether the collection may hold equal elements (a list)
     */
    public CollectionChangeTracker(Collection coll, boolean dups) {
        _coll = coll;
        _dups = dups;
    }

    /**
     * Also makes sure the next order value lies past the elements held,
     * which were written with the order values 0 to size - 1.
     */
    public void startTracking() {
        super.startTracking();
        // Example: with three elements held, a sequence of 0 becomes 3, so the next addition is
        // written with order value 3.
        if (!(_coll instanceof LRSProxy))
            setNextSequence(Math.max(getNextSequence(), _coll.size()));
    }

    protected void add(Object val) {
        // re-adding a removed set element undoes the removal; a list
        // element must be written again at the end
        if (!_dups && rem != null && rem.remove(val))
            return;
        if (isFull())
            stopTracking();
        else {
            if (add == null)
                add = (_dups) ? new ArrayList() : newSet();
            add.add(val);
        }
    }

    /**
     * Called after the element has left the collection, so contains here means an equal element
     * remains.
     */
    protected void remove(Object val) {
        // removing one of several equal elements cannot be written as a
        // removal of that value, so the whole collection is rewritten
        if (_dups && _coll.contains(val)) {
            stopTracking();
            return;
        }
        // Removing an element added since tracking began just cancels the addition.
        if (add != null && add.remove(val))
            return;
        if (isFull())
            stopTracking();
        else {
            if (rem == null)
                rem = newSet();
            rem.add(val);
        }
    }

    /**
     * A changed element (a list position set anew) cannot be written as
     * an addition or removal.
     */
    protected void change(Object val) {
        stopTracking();
    }

    private boolean isFull() {
        // With auto-off, tracking stops once there are as many changes as elements. Example: 4
        // elements, 2 added and 2 removed.
        return getAutoOff() && getAdded().size() + getRemoved().size()
            + getChanged().size() >= _coll.size();
    }
}
