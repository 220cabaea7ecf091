/*
 * Wraps a query ResultList and, while caching is on, records the object id of each element it
 * reads, keyed by index. Once ids are held for as many indexes as the list has, they go into the
 * query cache under the query key as one list in index order, and caching stops. A class change
 * that invalidates the query, or close, also stops caching and drops the ids. Each id read is
 * registered with the cache's expiration listener, so an expired object evicts the query.
 */
package kodo.datacache;

import com.belridex.rop.ResultList;
import com.belridex.util.Closeable;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.jdo.JDOHelper;

/**
 * The caching random access list.
 *
 */
class CachingRandomAccessList extends AbstractList implements CachingList,
        ClassChangeListener,
        Serializable,
        Closeable {

    private ResultList _list;
    private boolean _maintainCache = true;
    /**
     * Integer index to object id. The TreeMap gives values() in ascending index order, and the map
     * also serves as the lock for the recorded ids.
     */
    private TreeMap _oids = new TreeMap();
    private QueryCache _cache;
    private QueryKey _qk;

    protected CachingRandomAccessList(ResultList wrapee, QueryKey qk, QueryCache cache) {
        _list = wrapee;
        _qk = qk;
        _cache = cache;
        // Registers for class-change notices so that a change that invalidates the query can stop
        // caching.
        synchronized (_cache) {
            _cache.registerListener(this);
        }
    }

    public boolean isCaching() {
        return _maintainCache;
    }

    /**
     * Takes the cache lock before the _oids lock. get calls this only while it holds the cache
     * lock, so both paths take the locks in the same order.
     */
    public void abortCaching() {
        if (!isCaching())
            return;

        synchronized (_cache) {
            synchronized (_oids) {
                _maintainCache = false;
                _cache.removeListener(this);
                _oids.clear();
            }
        }
    }

    public Object get(int index) {
        Object o = _list.get(index);

        // almost thread-safe
        List completeList = null;
        boolean finished = false;
        synchronized (_oids) {
            if (_maintainCache) {
                Integer i = new Integer(index);
                // Each index is recorded once, and an element with no object id is not recorded.
                // Example: a list of 3 whose elements all have ids is cached after indexes 0, 1
                // and 2 have each been read.
                if (!_oids.containsKey(i)) {
                    Object oid = JDOHelper.getObjectId(o);
                    if (oid != null) _oids.put(i, oid);
                }
            }

            if (size() == _oids.size()) {
                finished = true;
                completeList = new ArrayList(_oids.size());
                completeList.addAll(_oids.values());
            }
        }

        if (finished) {
            synchronized (_cache) {
                // Caching is checked again under the cache lock because another thread may have
                // stopped it since _oids was released.
                if (isCaching()) {
                    _cache.put(_qk, completeList);
                    abortCaching();
                }
            }
        }

        Object oid = JDOHelper.getObjectId(o);
        if (oid != null) {
            QueryKeyExpirationListener l = _cache.getExpirationListener();
            l.registerQueryKey(oid, _qk);
        }
        return o;
    }

    public int size() {
        return _list.size();
    }

    /**
     * While caching, hashing and equality go by identity. After caching stops, AbstractList
     * compares element by element, which reads the elements through get.
     */
    public int hashCode() {
        if (!_maintainCache)
            return super.hashCode();

        return System.identityHashCode(this);
    }

    public boolean equals(Object other) {
        if (!_maintainCache)
            return super.equals(other);

        return this == other;
    }

    public void classesChanged(Collection changed) {
        if (_qk.changeInvalidatesQuery(changed))
            abortCaching();
    }

    /**
     * Stopping caching first removes this list from the cache's listeners before the wrapped list
     * is closed.
     */
    public void close() {
        /* we will get no new classesChanged notification */
        abortCaching();

        /* we will get no new get() calls. */
        if (!_list.isClosed())
            _list.close();
    }

    public boolean isClosed() {
        return _list.isClosed();
    }
    
    /**
     * Serializes a LinkedList copy of the elements. The iterator reads them through get, so ids
     * are recorded along the way.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        LinkedList ll = new LinkedList();
        Iterator i = iterator();
        while (i.hasNext())
            ll.add(i.next());
        return ll;
    }
    
    public ResultList getDelegate() {
        return _list;
    }
}
