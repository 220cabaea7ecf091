/*
 * Wraps another DataCache and hides entries whose expiration time has passed. Every lookup takes
 * the delegate's entry and asks isTimedOut, which treats a value as expired only if it is a
 * TimedPCData whose expiration time is at or before the current clock; other PCData values and
 * null never expire. get and containsKey also evict expired entries from the delegate, and get,
 * remove and containsKey log a trace message when tracing is on.
 */
package kodo.datacache;

import com.belridex.log.Log;

import kodo.conf.JDOConfiguration;
import kodo.runtime.PCData;

import serp.util.Localizer;

/**
 * Data cache that uses an expiration time on PCData instances in order
 * to determine whether to keep data.
 *
 */
public class TimedDataCache
    extends DelegatingDataCache
{
    private static final Localizer s_loc = Localizer.forPackage(TimedDataCache.class);

    private final Log _log;

    public TimedDataCache(JDOConfiguration conf, DataCache cache)
    {
        super(cache);
        _log = conf.getLog("kodo.DataCache");
    }

    /**
     * An expiration time equal to the current millisecond already counts as expired; for example,
     * 1000 <= 1000.
     */
    protected boolean isTimedOut(PCData data)
    {
        if (data instanceof TimedPCData) {
            TimedPCData td = (TimedPCData)data;
            return (td.getExpirationTime() <= System.currentTimeMillis());
        }
        return false;
    }

    public PCData get(Object key)
    {
        boolean timedOut = false;
        PCData data = getDelegate().get(key);
        timedOut = isTimedOut(data);
        // The expired entry is removed from the delegate so later calls miss at once, and null is
        // returned just as for a miss.
        if (timedOut) {
            getDelegate().remove(key);
            data = null;
        }
        if (timedOut && _log.isTraceEnabled())
            _log.trace(s_loc.get("cache-timeout", key));
        return data;
    }

    public synchronized PCData put(PCData value)
    {
        PCData data = getDelegate().put(value);
        // The previous value returned by the delegate is reported as null if it had already
        // expired.
        if (isTimedOut(data)) {
            return null;
        }
        return data;
    }

    public PCData remove(Object key)
    {
        boolean timedOut = false;
        PCData data = getDelegate().remove(key);
        timedOut = isTimedOut(data);
        // The delegate has already dropped the entry, so only the returned value needs hiding.
        if (timedOut) {
            data = null;
        }
        if (timedOut && _log.isTraceEnabled())
            _log.trace(s_loc.get("cache-timeout", key));
        return data;
    }

    public boolean containsKey(Object key)
    {
        boolean found = false;
        boolean timedOut = false;
        PCData data = getDelegate().get(key);
        // A missing entry is simply not found, with no timeout check and no log message.
        if (data != null) {
            timedOut = isTimedOut(data);
            found = !timedOut;
            if (timedOut)
                getDelegate().remove(key);
        }
        if (timedOut && _log.isTraceEnabled())
            _log.trace(s_loc.get("cache-timeout", key));
        return found;
    }
}
