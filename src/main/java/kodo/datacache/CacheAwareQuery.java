package kodo.datacache;

import com.belridex.profile.MethodEnterEvent;
import com.belridex.profile.MethodExitEvent;
import com.belridex.profile.MethodInfoImpl;
import com.belridex.profile.ProfilingAgent;
import com.belridex.profile.ProfilingAgentProvider;
import com.belridex.profile.ProfilingCapable;
import com.belridex.rop.AbstractNonSequentialResultList;
import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultList;
import com.belridex.rop.SimpleResultList;
import com.belridex.util.TransformingList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.Transaction;

import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.profile.QueryFormatter;
import kodo.query.DelegatingKodoQuerySPI;
import kodo.query.KodoQuerySPI;
import kodo.query.ResultPacker;
import kodo.query.ResultPackerProvider;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.LockManager;
import kodo.util.FatalInternalException;

/**
 * Wraps a {@link KodoQuerySPI} to provide query caching.
 */
class CacheAwareQuery
    extends DelegatingKodoQuerySPI
    implements ProfilingCapable
{
    /**
     * Sentinel that checkCache returns for a cached unique query whose result was empty. A plain
     * null already means "cache not usable or no entry", so the execute methods compare against
     * this by identity and return null without running the query.
     */
    private static final Object NULL = new Object();
    
    private final QueryCache _cache;
    private final KodoPersistenceManagerSPI _pm;
    private final JDOMetaDataRepository _repos;


    /**
     * Result packer provider originally set on the delegate; the delegate
     * itself is given a provider that produces a no-op packer, so that its
     * results can be cached unpacked and packed here instead.
     */
    private ResultPackerProvider _packerProvider;

    /**
     * Constructor. Indicate the query being wrapped by this instance, and
     * the {@link QueryCache} to use.
     */
    public CacheAwareQuery(KodoQuerySPI query, QueryCache cache) {
        super(query);
        _packerProvider = query.getResultPackerProvider();
        // The delegate packs nothing, so its rows reach this class raw and can be stored in
        // cacheable form. The saved provider then packs them here, both for fresh and for cached
        // results.
        query.setResultPackerProvider(NoOpResultPackerProvider.SINGLETON);
        _cache = cache;
        _pm = (KodoPersistenceManagerSPI) getPersistenceManager();
        _repos = ((KodoPersistenceManager) _pm).getConfiguration().
            getMetaDataRepository();
    }

    /**
     * The query cache being used by this instance.
     */
    public QueryCache getCache() {
        return _cache;
    }

    //////////////////////////////////////
    // Methods relating to query caching
    //////////////////////////////////////

    /**
     * Check to see if we can use the cache, and return a cached result
     * if the query is in the cache.  Returns null if the cache can't be
     * used or holds no result for the key. Returns {@link #NULL} if the
     * cached result of a unique query is empty. Returns a cached
     * result list otherwise.
     */
    private Object checkCache(QueryKey qk) {
        if (qk == null) {
            // no key; query is not cacheable
            return null;
        }

        FetchConfiguration fetch = getFetchConfiguration();
        if (!fetch.isQueryCacheEnabled()) {
            return null;
        }

        // Queries with a read lock level above 0 neither read from nor write to the cache path
        // here. Cached rows would not take the locks.
        if (fetch.getReadLockLevel() > LockManager.LOCK_NONE) {
            // we do not bother caching in this case.
            return null;
        }

        // pessimistic transactions bypass the cache
        if (((Transaction) _pm).isActive() && !((Transaction) _pm).getOptimistic()) {
            return null;
        }

        // ok we can use the cache; check for existing results.
        QueryResult res = (QueryResult) _cache.get(qk);
        if (res == null) {
            return null;
        }

        Class[] types = getResultTypes();
        ResultInfo info = new ResultInfo(newResultPacker(), types, 
            getResultClass());
        // A unique query caches a single-element result. An empty cached result means the query
        // produced no object.
        if (isUnique()) {
            if (res.isEmpty()) {
                return NULL;
            }
            return pack(info, fromCacheableForm(res.get(0), info, _pm));
        }

        // check the data cache to ensure that every result is present
        // in the cache
        if (info.resultsAreCandidateClass) {
            ClassMetaData meta = _repos.getMetaData(getCandidateClass(),
                ((KodoPersistenceManager) _pm).getClassLoader(), true);
            // containsAll answers with one bit per result position, set when the data cache holds
            // that id. The cached list is only used if every object is there, because each row is
            // later reloaded by id.
            BitSet idxs = meta.getDataCache().containsAll(new TransformingList(res) {
                public Object toExternalValue(Object internal) {
                    return ((CachedObjectId) internal).id();
                }
            });
            // BitSet.length() is the highest set bit plus one. With 3 results and bits {0,1} the
            // length is 2, which is less than 3, so the last row is missing. With bits {0,2} the
            // length is 3, and the loop below finds bit 1 clear.
            int len = idxs.length();
            if (len < res.size()) {
                return null;
            }
            for (int i = 0; i < len; i++) {
                if (!idxs.get(i)) {
                    return null;
                }
            }
        }
        return new CachedResultList(res, _pm, info);

    }

    /**
     * Wrap the given result in some way to facilitate caching.
     */
    private Object wrapResult(Object res, QueryKey qk) {
        if (qk == null) {
            // no key; query is not cacheable
            return res;
        }

        if (isUnique()) {
            return getSingleResult(res, qk);
        }

        ResultPacker packer = newResultPacker();
        CachingResultList cachingResultList = new CachingResultList((List) res, qk,
            new ResultInfo(packer, getResultTypes(), getResultClass())); 
        return cachingResultList;

    }

    private Object getSingleResult(Object res, QueryKey qk) {
        // synch on the query cache to ensure that the query isn't 
        // invalidated as we copy into it. 
        synchronized (_cache) {
            // put result into cache
            QueryResult queryResult = new QueryResult(qk, 
                res == null ? Collections.EMPTY_SET
                    : Collections.singleton(toCacheableForm(res)));
            _cache.put(qk, queryResult);

            ResultInfo info = new ResultInfo(newResultPacker(),
                getResultTypes(), getResultClass());
            return res == null ? null : pack(info, res);
        }
    }

    /**
     * Return a packer that can be used to pack the results, or null if
     * no packing is necessary.
     */
    private ResultPacker newResultPacker() {
        ResultPacker packer = null;
        Class resultClass = getResultClass();
        if (resultClass != null) {
            // With no result expressions, the packer is built from the candidate class and alias.
            // Otherwise it is built from the result types and aliases.
            if (getResultTypes().length == 0) {
                packer = _packerProvider.newResultPacker(getCandidateClass(),
                    getAlias(), resultClass);
            } else {
                // use the single alias if one is set and there is one expression
                String alias = getAlias();
                String[] aliases;
                // With one result expression, a set single alias takes precedence over the
                // per-expression aliases.
                if (alias != null && getResultTypes().length == 1) {
                    aliases = new String[]{ alias };
                } else {
                    aliases = getAliases();
                }
                packer = _packerProvider.newResultPacker(getResultTypes(),
                    aliases, resultClass);
            }
        }
        return packer;
    }

    /**
     * Pack the given result using the info's packer, if the packer
     * is not null.
     */
    private static Object pack(ResultInfo info, Object res) {
        if (info.packer == null) {
            return res;
        }
        // No result types means each row is one object. Otherwise each row is an Object[] with one
        // entry per result expression.
        if (info.types.length == 0) {
            return info.packer.pack(res);
        }
        return info.packer.pack((Object[]) res);
    }

    /**
     * Convert the given result object to a form that can safely be placed
     * into the cache.
     */
    private Object toCacheableForm(Object res) {
        Class[] types = getResultTypes();
        // With no result types, or one type and no result class, each row is a single value and is
        // stored unwrapped. A null row is wrapped in a CachedObjectId so that it still counts as a
        // stored entry.
        if (types.length == 0 || (types.length == 1 && getResultClass() == null)) {
            if (res == null) {
                // wrap null so that it is still stored as a result
                return CachedObjectId.newInstance(null);
            }
            return copy(res, _pm);
        }

        Object[] array;
        // A projection row may arrive as null or as a lone value instead of an array. It is
        // normalized to an array before copying element by element.
        if (res == null) {
            array = new Object[] { null };
        } else if (!res.getClass().isArray()) {
            array = new Object[] { res };
        } else {
            array = (Object[]) res;
        }
        // The stored array always has types.length entries, one per result expression.
        Object[] cacheableForm = new Object[types.length];
        for (int i = 0; i < cacheableForm.length; i++) {
            cacheableForm[i] = copy(array[i], _pm);
        }
        return cacheableForm;
    }

    /**
     * Convert an object from its cachable form to a form suitable as the
     * result of this query.
     *
     * @param o the object to convert, as passed from {@link #toCacheableForm}
     * @param info the result info to evaluate
     * @param pm the manager to use if we have a meta result
     */
    private static Object fromCacheableForm(Object o, ResultInfo info,
        PersistenceManager pm) {
        // The shape test here must mirror toCacheableForm, so that single values and arrays are
        // read back the way they were stored.
        if (info.types.length == 0
            || (info.types.length == 1 && info.resultClass == null)) {
            return copy(o, pm);
        }

        Object[] array = (Object[]) o;
        Object[] results = new Object[info.types.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = copy(array[i], pm);
        }
        return results;
    }

    /**
     * Return a new instance that is a copy of the given object.
     * This will copy primitives, {@link Date}s, {@link Locale}s, and
     * {@link Calendar}s; persistent objects are turned into
     * {@link CachedObjectId}s and those are looked up again. It does not
     * copy arbitrary objects.
     */
    private static Object copy(Object result, PersistenceManager pm) {
        if (result == null) {
            return null;
        }

        // These wrapper types, big numbers and String are immutable, so the same instance can be
        // shared between the cache and callers.
        if (result instanceof String
            || result instanceof Boolean
            || result instanceof Byte
            || result instanceof Short
            || result instanceof BigDecimal
            || result instanceof BigInteger
            || result instanceof Character
            || result instanceof Double
            || result instanceof Float
            || result instanceof Integer
            || result instanceof Long) {
            return result;
        }
        // Date, Locale and Calendar are cloned, so a caller changing a returned value cannot alter
        // the cached copy, or the reverse.
        if (result instanceof Date) {
            return ((Date) result).clone();
        }
        if (result instanceof Locale) {
            return ((Locale) result).clone();
        }
        if (result instanceof Calendar) {
            return ((Calendar) result).clone();
        }
        // Stored persistent objects are resolved again through the given manager. Each manager
        // therefore gets its own instance rather than one shared from the cache.
        if (result instanceof CachedObjectId) {
            return ((CachedObjectId) result).lookup(pm);
        }
        // Any object with a JDO identity is stored as its id only.
        Object oid = JDOHelper.getObjectId(result);
        if (oid != null) {
            return CachedObjectId.newInstance(oid);
        }
        // Values of any other type cannot be stored, and copying them fails here.
        throw new FatalInternalException("cannot copy instance of type "
            + result.getClass().getName() + ". Instance hashcode: "
            + System.identityHashCode(result) + ". Instance toString(): "
            + result);
    }

    /**
     * Serializing this query writes the wrapped query in its place, without the cache wrapper.
     */
    public Object writeReplace()
        throws ObjectStreamException {
        return _delegate;
    }

    ////////////////////////////////////
    // Methods calling KodoQuerySPI API
    ////////////////////////////////////

    /**
     * Executes the query, using the cache where possible.
     */
    public Object execute() {
        ProfilingAgent pAgent = null;
        MethodInfoImpl methodInfo = null;
        if (_pm != null) {
            pAgent = ((ProfilingAgentProvider) _pm).getProfilingAgent();
            if (pAgent != null)
            {
                QueryFormatter qf = new QueryFormatter();
                // Concatenating with "" yields a string even when printFilter returns null.
                String qs = "" + qf.printFilter(this);
                methodInfo = new MethodInfoImpl("CacheQuery.execute (...)", qs);
                MethodEnterEvent me = new MethodEnterEvent(_pm, methodInfo);
                pAgent.handleEvent(me);
            }
        }
        // The exit event is sent in finally, so the profiler sees a matching exit even when
        // execution throws.
        try {
            // The key is built from the delegate and the parameters. A null key means the query
            // cannot be cached, and it then runs uncached.
            QueryKey qk = QueryKey.newInstance(_delegate);
		    Object res = checkCache(qk);
		    if (res == NULL) {
		        return null;
		    }
		    if (res == null) {
		        res = wrapResult(((Query) _delegate).execute(), qk);
		    }
		    return res;
        } finally {
            if (pAgent != null) {
                MethodExitEvent me = new MethodExitEvent(_pm, methodInfo);
                pAgent.handleEvent(me);
            }
        }    
    }

    /**
     * Executes the query, using the cache where possible.
     */
    public Object execute(Object p1) {
		ProfilingAgent pAgent = null;
		MethodInfoImpl methodInfo = null;
		if (_pm != null) {
		    pAgent = ((ProfilingAgentProvider) _pm).getProfilingAgent();
		    if (pAgent != null)
		    {
		        QueryFormatter qf = new QueryFormatter();
		        String qs = "" + qf.printFilter(this);
		        methodInfo = new MethodInfoImpl("CacheQuery.execute (...)", qs);
		        MethodEnterEvent me = new MethodEnterEvent(_pm, methodInfo);
		        pAgent.handleEvent(me);
		    }
		}
        try {
            QueryKey qk = QueryKey.newInstance(_delegate, p1);
		    Object res = checkCache(qk);
		    if (res == NULL) {
		        return null;
		    }
		    if (res == null) {
		        res = wrapResult(((Query) _delegate).execute(p1), qk);
		    }
		    return res;
        } finally {
            if (pAgent != null) {
                MethodExitEvent me = new MethodExitEvent(_pm, methodInfo);                
                pAgent.handleEvent(me);
            }
        }
    }

    /**
     * Executes the query, using the cache where possible.
     */
    public Object execute(Object p1, Object p2) {
		ProfilingAgent pAgent = null;
		MethodInfoImpl methodInfo = null;
		if (_pm != null) {
		    pAgent = ((ProfilingAgentProvider) _pm).getProfilingAgent();
		    if (pAgent != null)
		    {
		        QueryFormatter qf = new QueryFormatter();
		        String qs = "" + qf.printFilter(this);
		        methodInfo = new MethodInfoImpl("CacheQuery.execute (...)", qs);
		        MethodEnterEvent me = new MethodEnterEvent(_pm, methodInfo);
		        pAgent.handleEvent(me);
		    }
		}
        try {
            QueryKey qk = QueryKey.newInstance(_delegate, p1, p2);
		    Object res = checkCache(qk);
		    if (res == NULL) {
		        return null;
		    }
		    if (res == null) {
		        res = wrapResult(((Query) _delegate).execute(p1, p2), qk);
		    }
		    return res;
        } finally {
            if (pAgent != null) {
                MethodExitEvent me = new MethodExitEvent(_pm, methodInfo);                
                pAgent.handleEvent(me);
            }
        }    
    }

    /**
     * Executes the query, using the cache where possible.
     */
    public Object execute(Object p1, Object p2, Object p3) {
		ProfilingAgent pAgent = null;
		MethodInfoImpl methodInfo = null;
		if (_pm != null) {
		    pAgent = ((ProfilingAgentProvider) _pm).getProfilingAgent();
		    if (pAgent != null)
		    {
		        QueryFormatter qf = new QueryFormatter();
		        String qs = "" + qf.printFilter(this);
		        methodInfo = new MethodInfoImpl("CacheQuery.execute (...)", qs);
		        MethodEnterEvent me = new MethodEnterEvent(_pm, methodInfo);
		        pAgent.handleEvent(me);
		    }
		}
        try {
            QueryKey qk = QueryKey.newInstance(_delegate, p1, p2, p3);
		    Object res = checkCache(qk);
		    if (res == NULL) {
		        return null;
		    }
		    if (res == null) {
		        res = wrapResult(((Query) _delegate).execute(p1, p2, p3), qk);
		    }
		    return res;
        } finally {
            if (pAgent != null) {
                MethodExitEvent me = new MethodExitEvent(_pm, methodInfo);                
                pAgent.handleEvent(me);
            }
        }    
    }

    /**
     * Executes the query, using the cache where possible.
     */
    public Object executeWithMap(Map params) {
		ProfilingAgent pAgent = null;
		MethodInfoImpl methodInfo = null;
		if (_pm != null) {
		    pAgent = ((ProfilingAgentProvider) _pm).getProfilingAgent();
		    if (pAgent != null)
		    {
		        QueryFormatter qf = new QueryFormatter();
		        String qs = "" + qf.printFilter(this);
		        methodInfo = new MethodInfoImpl("CacheQuery.execute (...)", qs);
		        MethodEnterEvent me = new MethodEnterEvent(_pm, methodInfo);
		        pAgent.handleEvent(me);
		    }
		}
        try {
            QueryKey qk = QueryKey.newInstance(_delegate, params);
		    Object res = checkCache(qk);
		    if (res == NULL) {
		        return null;
		    }
		    if (res == null) {
		        res = wrapResult(((Query) _delegate).executeWithMap(params), qk);
		    }
		    return res;
        } finally {
            if (pAgent != null) {
                MethodExitEvent me = new MethodExitEvent(_pm, methodInfo);                
                pAgent.handleEvent(me);
            }
        }
    }

    /**
     * Executes the query, using the cache where possible.
     */
    public Object executeWithArray(Object[] params) {
		ProfilingAgent pAgent = null;
		MethodInfoImpl methodInfo = null;
		if (_pm != null) {
		    pAgent = ((ProfilingAgentProvider) _pm).getProfilingAgent();
		    if (pAgent != null)
		    {
		        QueryFormatter qf = new QueryFormatter();
		        String qs = "" + qf.printFilter(this);
		        methodInfo = new MethodInfoImpl("CacheQuery.execute (...)", qs);
		        MethodEnterEvent me = new MethodEnterEvent(_pm, methodInfo);
		        pAgent.handleEvent(me);
		    }
		}
        try {
            QueryKey qk = QueryKey.newInstance(_delegate, params);
		    Object res = checkCache(qk);
		    if (res == NULL) {
		        return null;
		    }
		    if (res == null) {
		        res = wrapResult(((Query) _delegate).executeWithArray(params), qk);
		    }
		    return res;
        } finally {
            if (pAgent != null) {
                MethodExitEvent me = new MethodExitEvent(_pm, methodInfo);                
                pAgent.handleEvent(me);
            }
        }
    }

    /**
     * A CachingResultList wraps the delegate's list. The delegate must close its own list, and the
     * wrapper must stop caching and stop listening for expirations.
     */
    public void close(Object results) {
        if (results instanceof CachedResultList) {
            ((CachedResultList) results).close();
        } else {
            if (results instanceof CachingResultList) {
                // close the delegate and the caching result
                CachingResultList cachingResultList = (CachingResultList)results;
                ((Query) _delegate).close(cachingResultList.getDelegate());
                cachingResultList.close();
            } else {
                ((Query) _delegate).close(results);
            }        
        }
    }

    public void closeAll() {
        ((Query) _delegate).closeAll();
    }

    public void setQuery(Object query) {
        // Unwrap another cache-aware query, so that the delegate is never handed a wrapper around
        // itself.
        if (query instanceof CacheAwareQuery)
            query = ((CacheAwareQuery) query)._delegate;
        _delegate.setQuery(query);
    }

    /**
     * Returns no native query commands for this query.
     *
     * @param userParams a mapping from parameter names or numbers to
     * parameter values
     */
    public String[] getDataStoreActions(Map userParams) {
    	return new String[0];
    }	
    
    /**
     * Simple implementation of a result list.
     */
    private static class CachedResultList
        extends SimpleResultList {
        public CachedResultList(QueryResult res, final PersistenceManager pm,
            final ResultInfo info) {
            // Rows are converted from cacheable form and packed lazily, one at a time as they are
            // read.
            super(new ListResultObjectProvider(res) {
                public Object getResultObject()
                    throws Exception {
                    Object o = CacheAwareQuery.fromCacheableForm(super.
                        getResultObject(), info, pm);
                    return CacheAwareQuery.pack(info, o);
                }
            });
        }

        public Object writeReplace()
            throws ObjectStreamException {
            // Serialization writes a plain ArrayList of the already converted rows instead of this
            // cache-backed list.
            return new ArrayList(this);
        }
    }

    /**
     * Result list implementation that caches items as they're retrieved,
     * but which doesn't enlist itself in the cache until all items are present
     * and then only as long as the query hasn't been invalidated.
     */
    private class CachingResultList
        extends AbstractNonSequentialResultList
        implements ExpirationListener {
        private final List _list;
        private final QueryKey _qk;
        private final TreeMap _data = new TreeMap();
        private boolean _maintainCache = true;
        private int _max = -1;
        private int _size = Integer.MAX_VALUE;

        private final ResultInfo _info;

        /**
         * The list registers for expirations at creation, so an invalidation that arrives while
         * rows are still being read stops it from storing stale data.
         */
        public CachingResultList(List res, QueryKey qk, ResultInfo info) {
            _list = res;
            _qk = qk;
            _cache.addExpirationListener(this);
            _info = info;
        }

        public List getDelegate() {
            return _list;
        }

        /**
         * Disable caching.
         */
        private void abortCaching() {
            if (!_maintainCache) {
                return;
            }

            // lock the cache before the data, in the same order as
            // elsewhere in this class
            synchronized (_cache) {
                synchronized (_data) {
                    _maintainCache = false;
                    _cache.removeExpirationListener(this);
                    _data.clear();
                }
            }
        }

        /**
         * Return the result at the given index.
         */
        protected Object getInternal(int idx) {
            // Reading past the end may raise either exception, depending on the underlying list.
            // Both are treated as "past end".
            Object o = null;
            boolean pastEnd = false;
            try {
                o = _list.get(idx);
            }
            catch (IndexOutOfBoundsException ioobe) {
                pastEnd = true;
            }
            catch (NoSuchElementException nsee) {
                pastEnd = true;
            }

            // The size is learned only when the first failing index comes just past the highest
            // index read so far. For example, with rows 0..4 read (_max = 4), a failure at index 5
            // sets _size to 5. A failure at a farther index proves nothing about the size.
            if (pastEnd && idx == _max + 1) {
                _size = idx;
            } else if (!pastEnd && idx > _max) {
                _max = idx;
            }

            boolean finished = false;
            // The cache is locked before _data here, in abortCaching and in size(). Keep this
            // order everywhere to avoid deadlock with expiration callbacks.
            synchronized (_cache) {
                synchronized (_data) {
                    if (_maintainCache) {
                        // Each index is converted and stored at most once, however often it is
                        // read.
                        if (!pastEnd) {
                            Integer index = new Integer(idx);
                            if (!_data.containsKey(index)) {
                                Object d = toCacheableForm(o);
                                if (d != null) {
                                    _data.put(index, d);
                                }
                            }
                        }
                        // _size stays Integer.MAX_VALUE until the real size is known, so this
                        // cannot match early. It is true once every index from 0 to _size-1 has
                        // been stored in _data.
                        finished = _size == _data.size();
                    }
                }
                if (finished) {
                    enlistInCache();
                }
            }


            if (pastEnd) {
                return PAST_END;
            }

            return pack(_info, o);
        }

        /**
         * If this instance's cache is still valid, save into the
         * {@link QueryCache}.
         */
        private void enlistInCache() {
            if (_maintainCache) {
                // _data is a TreeMap keyed by index, so values() gives the rows in result order.
                QueryResult res = new QueryResult(_qk, _data.values());
                _cache.put(_qk, res);
                // Once the result is stored, the list stops listening for expirations and drops
                // its copy. Later reads or an expiry therefore cannot store it twice.
                abortCaching();
            }
        }

        public int size() {
            if (_size != Integer.MAX_VALUE) {
                return _size;
            }

            int size = _list.size();
            _size = size;
            // An empty result never reaches getInternal with a stored row. So the empty list is
            // stored here as soon as the size is read as 0.
            if (size == 0) {
                // size will be checked as rows are iterated over, but
                // if there are no rows it could not be checked
                synchronized (_cache) {
                    enlistInCache();
                }
            }
            return size;
        }

        /**
         * These result lists are as volatile as the cache they're in; hence
         * we treat them as unique objects.
         */
        public int hashCode() {
            // Identity hashing and equality keep two lists with equal contents from being treated
            // as the same result.
            return System.identityHashCode(this);
        }

        /**
         * These result lists are as volatile as the cache they're in; hence
         * we treat them as unique objects.
         */
        public boolean equals(Object other) {
            return this == other;
        }

        /**
         * A query came out of our cache and it was invalidated.
         */
        public void onExpire(ExpirationEvent ev) {
            // Only an expiry of this list's own key stops its caching. Other keys expiring in the
            // same cache are ignored.
            if (_qk.equals(ev.getKey())) {
                abortCaching();
            }
        }

        public void close() {
            abortCaching();
            if (_list instanceof ResultList) {
                ResultList res = (ResultList) _list;
                if (!res.isClosed()) {
                    res.close();
                }
            }
        }

        public boolean isClosed() {
            return _list instanceof ResultList
                && ((ResultList) _list).isClosed();
        }

        public boolean isProviderOpen() {
            return _list instanceof ResultList
                && ((ResultList) _list).isProviderOpen();
        }

        public Object writeReplace()
            throws ObjectStreamException {
            ArrayList l;
            // Presize the list when the size is already known. Iterating over it still reads and
            // caches every row.
            if (_size != Integer.MAX_VALUE) {
                l = new ArrayList(_size);
            } else {
                l = new ArrayList();
            }
            for (Iterator i = iterator(); i.hasNext();) {
                l.add(i.next());
            }
            return l;
        }
    }

    /**
     * Very simple externalizable that holds an object ID; used as the
     * cacheable form of persistent objects and of null results.
     */
    static class CachedObjectId
        implements Externalizable {
        private Object _oid;

        /**
         * Externalizable requires a public no-argument constructor for deserialization.
         */
        public CachedObjectId() {
        }

        private CachedObjectId(Object oid) {
            _oid = oid;
        }

        private Object lookup(PersistenceManager pm) {
            // A null id stands for a null result row and is returned as null.
            if (_oid == null) {
                return null;
            }
            // The object is looked up without validating against the datastore. Earlier checks of
            // the data cache decide whether the cached id list is used.
            return pm.getObjectById(_oid, false);
        }

        private static Object newInstance(Object oid) {
            return new CachedObjectId(oid);
        }

        public void writeExternal(ObjectOutput objectOutput)
            throws IOException {
            objectOutput.writeObject(_oid);
        }

        public void readExternal(ObjectInput objectInput)
            throws IOException, ClassNotFoundException {
            _oid = objectInput.readObject();
        }

        public Object id()
        {
            return _oid;
        }
    }
}
