/*
 * Caches query results, which are lists of object ids wrapped in TimedQueryResult, under QueryKeys
 * in a CacheMap, and removes them when classes they depend on change. The constructor registers
 * this cache as a class-change listener, so notifyChangedClasses reaches its own classesChanged,
 * which removes each invalidated key, as well as any CachingRandomAccessList registered while a
 * result is being read. Listeners are held in CCLHolder wrappers that compare by identity.
 * setConfiguration must come before endConfiguration, which builds the map and the
 * QueryKeyExpirationListener.
 */
package kodo.datacache;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.log.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.util.CacheMap;

import serp.util.Localizer;

/**
 * Default query cache implementation.
 *
 */
public class QueryCacheImpl
        implements QueryCache, Configurable, ClassChangeListener {

    static final Localizer s_loc = Localizer.forPackage(QueryCacheImpl.class);

    private CacheMap _cacheMap;
    Log _log;

    private transient boolean _configured = false;
    private int _initialCacheSize = 100;
    private int _initialSoftReferenceSize = -1;

    protected Configuration _conf;

    /**
     * Holds CCLHolder wrappers, never the listeners themselves.
     */
    private Collection _ccls = new HashSet();
    private QueryKeyExpirationListener _expirationListener;
    private ExpirationEventManager _expirations;

    public QueryCacheImpl() {
        registerListener(this);
    }

    public CacheMap getCacheMap() {
        return _cacheMap;
    }

    public void setCacheSize(int size) {
        if (_configured)
            _cacheMap.setCacheSize(size);
        else
            _initialCacheSize = size;
    }

    public int getCacheSize() {
        if (_configured)
            return _cacheMap.getCacheSize();
        return _initialCacheSize;
    }

    public void setSoftReferenceSize(int size) {
        if (_configured)
            _cacheMap.setSoftReferenceSize(size);
        else
            _initialSoftReferenceSize = size;
    }

    public int getSoftReferenceSize() {
        if (_configured)
            return _cacheMap.getSoftReferenceSize();
        return _initialSoftReferenceSize;
    }

    protected CacheMap newCacheMap() {
        return new CacheMap(_initialCacheSize) {
            protected void keyRemoved(Object key, boolean expired) {
                String token;
                if (expired)
                    token = "query-cache-key-expired";
                else
                    token = "query-cache-key-removed";
                if (_log.isTraceEnabled())
                    _log.trace(s_loc.get(token, key));
            }
        };
    }

    public void notifyChangedClasses(Collection classes) {
        // Listeners get a read-only view of the changed classes.
        classes = Collections.unmodifiableCollection(classes);
        synchronized (this) {
            // Iterates over a copy because a listener may unregister itself during the call, as
            // CachingRandomAccessList does through abortCaching. The lock is reentrant on this
            // thread, and changing _ccls would otherwise break the iteration.
            Collection c = new HashSet(_ccls);
            Iterator iter = c.iterator();
            while (iter.hasNext()) {
                ClassChangeListener ccl = ((CCLHolder) iter.next()).ccl;
                if (ccl != null)
                    ccl.classesChanged(classes);
            }
        }
    }

    /**
     * A new holder is equal to any holder that wraps the same instance, so removeListener finds
     * the one added here.
     */
    public synchronized void registerListener(ClassChangeListener ccl) {
        _ccls.add(new CCLHolder(ccl));
    }

    public synchronized void removeListener(ClassChangeListener ccl) {
        _ccls.remove(new CCLHolder(ccl));
    }

    /**
     * Matching keys are collected first and removed afterwards, because remove changes the map
     * whose key set is being walked.
     */
    public void classesChanged(Collection classes) {
        Set removes = new HashSet();
        Iterator iter = _cacheMap.keySet().iterator();
        while (iter.hasNext()) {
            QueryKey qk = (QueryKey) iter.next();
            if (qk.changeInvalidatesQuery(classes))
                removes.add(qk);
        }

        iter = removes.iterator();
        while (iter.hasNext())
            remove((QueryKey) iter.next());
    }

    public synchronized List get(QueryKey qk) {
        Object o = _cacheMap.get(qk);
        // Unwraps the TimedQueryResult. A missing entry gives null, and so does a present entry
        // whose getData returns null, which is traced as an evicted miss.
        List l = checkValid(o);
        if (_log.isTraceEnabled())
            if (l == null) {
                if (o == null)
                    _log.trace(s_loc.get("query-cache-miss", qk));
                else
                    _log.trace(s_loc.get("query-cache-miss-evict", qk));
            } else {
                _log.trace(s_loc.get("query-cache-hit", qk));
            }
        return l;
    }

    public synchronized List put(QueryKey qk, List oids) {
        TimedQueryResult tqr = new TimedQueryResult(qk, oids);
        // Returns the list that was cached before under the same key, or null.
        List l = checkValid(_cacheMap.put(qk, tqr));
        if (_log.isTraceEnabled())
            _log.trace(s_loc.get("query-cache-put", qk));
        return l;
    }

    public synchronized List remove(QueryKey qk) {
        List l = checkValid(_cacheMap.remove(qk));
        // Fires a non-expired event even when the key was not cached, so
        // QueryKeyExpirationListener and others are told of every removal request.
        if (_expirations != null && _expirations.hasListeners())
            _expirations.fireEvent(new ExpirationEvent(this, qk, false));
        if (_log.isTraceEnabled())
            if (l == null)
                _log.trace(s_loc.get("query-cache-remove-miss", qk));
            else
                _log.trace(s_loc.get("query-cache-remove-hit", qk));
        return l;
    }

    public synchronized void clear() {
        _cacheMap.clear();
        if (_log.isTraceEnabled())
            _log.trace(s_loc.get("query-cache-clear"));
    }

    public synchronized boolean pin(QueryKey qk) {
        return _cacheMap.pin(qk);
    }

    public synchronized boolean unpin(QueryKey qk) {
        return _cacheMap.unpin(qk);
    }

    /**
     * Drops every class-change listener, including this cache itself, so no later change notice
     * reaches it.
     */
    public synchronized void close() {
        clear();
        _ccls.clear();
    }

    public QueryKeyExpirationListener getExpirationListener() {
        return _expirationListener;
    }

    /**
     * The event manager is created on first use. It needs the configuration to be a
     * JDOConfiguration.
     */
    public synchronized void addExpirationListener(ExpirationListener listen) {
        if (_expirations == null)
            _expirations = new ExpirationEventManager((JDOConfiguration) _conf);
        _expirations.registerListener(listen);
    }

    public synchronized void removeExpirationListener(
        ExpirationListener listen) {
        if (_expirations != null)
            _expirations.removeListener(listen);
    }

    public void setConfiguration(Configuration conf) {
        _conf = conf;
        _log = conf.getLog("kodo.DataCache");
    }

    public void startConfiguration() {
    }

    /**
     * The soft-reference size, -1 unless set, is applied after the map is built. From here on the
     * size setters go straight to the map.
     */
    public void endConfiguration() {
        _configured = true;
        _cacheMap = newCacheMap();
        _cacheMap.setSoftReferenceSize(_initialSoftReferenceSize);
        _expirationListener = new QueryKeyExpirationListener(this);
    }

    /**
     * Null input gives null; any other value must be a TimedQueryResult.
     */
    private List checkValid(Object o) {
        TimedQueryResult r = (TimedQueryResult) o;
        if (r != null)
            return r.getData();

        return null;
    }

    /**
     * Two holders are equal only when they wrap the same listener instance, whatever that
     * listener's own equals says. This keeps a CachingRandomAccessList matched by instance even
     * after its equality turns element-wise.
     */
    private static class CCLHolder {
        private final ClassChangeListener ccl;

        private CCLHolder(ClassChangeListener ccl) {
            this.ccl = ccl;
        }

        public boolean equals(Object ob) {
            if (this == ob)
                return true;

            if (ob == null || getClass() != ob.getClass())
                return false;

            CCLHolder other = (CCLHolder) ob;
            return ccl == other.ccl;
        }

        public int hashCode() {
            return System.identityHashCode(ccl);
        }
    }
}
