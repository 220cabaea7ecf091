/*
 * Maps object ids to the query keys whose cached results contain them. On an expiration event for
 * an id, it removes each such query from the cache. The id's entry is taken out before the
 * removals, so a later event for the same id finds nothing unless the id is registered again.
 */
package kodo.datacache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import serp.util.ReferenceCollection;

/**
 * Listens for {@link ExpirationEvent}s and purges query cache entries.
 *
 */
public class QueryKeyExpirationListener implements ExpirationListener {

    private Map _keyQueryMap = new HashMap();
    private QueryCache _cache;

    public QueryKeyExpirationListener(QueryCache cache) {
        _cache = cache;
    }

    public void registerQueryKey(Object key, QueryKey qk) {
        synchronized (_keyQueryMap) {
            Collection c = (Collection) _keyQueryMap.get(key);
            if (c == null) {
                // Created the first time an id is registered, and then reused for every further
                // query key of that id.
                c = new ReferenceCollection(2,
                    new HashSet());
                _keyQueryMap.put(key, c);
            }
            c.add(qk);
        }
    }

    public void onExpire(ExpirationEvent event) {
        Object key = event.getObjectId();
        Collection c = null;
        synchronized (_keyQueryMap) {
            c = (Collection) _keyQueryMap.remove(key);
            if (c == null)
                return;
        }

        // The removals run after the lock on _keyQueryMap is released, so cache.remove, which
        // locks the cache, is never called while that lock is held.
        Iterator iter = c.iterator();
        while (iter.hasNext()) {
            QueryKey qk = (QueryKey) iter.next();
            _cache.remove(qk);
        }
    }
}
