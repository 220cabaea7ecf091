package kodo.datacache;

import com.belridex.log.Log;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kodo.conf.JDOConfiguration;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Clears data caches at the times of their eviction schedules. A schedule
 * gives the minutes, hours, days of the month, months and days of the week
 * (from 1 for Sunday) of the evictions, each as a comma-separated list of
 * numbers or <code>*</code> for all; for example
 * <code>"15,45 * * * *"</code>. A daemon thread checks once a minute.
 */
public class DataCacheScheduler
    implements Runnable
{
    private static final Localizer s_loc = Localizer.forPackage
        (DataCacheScheduler.class);
    /**
     * The order matches the five fields of a schedule string.
     */
    private static final int[] FIELDS = new int[]{ Calendar.MINUTE,
        Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH,
        Calendar.DAY_OF_WEEK };

    private final Log _log;
    private final Map _schedules = new HashMap ();
    private Thread _thread = null;
    /**
     * Read and written only under this object's lock.
     */
    private boolean _stop = false;

    public DataCacheScheduler (JDOConfiguration conf)
    {
        _log = conf.getLog (JDOConfiguration.LOG_DATACACHE);
    }

    /**
     * Clear the given cache at the times of the given schedule.
     */
    public synchronized void scheduleEviction (DataCache cache,
        String schedule)
    {
        // Leading and trailing space is dropped, and exactly five whitespace-separated fields are
        // required.
        String[] fields = schedule.trim ().split ("\\s+");
        if (fields.length != FIELDS.length)
            throw new UserException (s_loc.get ("bad-schedule", schedule));
        // A null entry stands for "*" and matches every value.
        BitSet[] times = new BitSet[fields.length];
        try
        {
            for (int i = 0; i < fields.length; i++)
            {
                if ("*".equals (fields[i]))
                    continue;
                times[i] = new BitSet ();
                String[] vals = fields[i].split (",");
                for (int j = 0; j < vals.length; j++)
                    times[i].set (Integer.parseInt (vals[j].trim ()));
            }
        }
        catch (NumberFormatException nfe)
        {
            throw new UserException (s_loc.get ("bad-schedule", schedule));
        }
        // Scheduling a cache again replaces its earlier schedule.
        _schedules.put (cache, times);

        // One daemon thread serves every cache. It starts with the first schedule.
        if (_thread == null)
        {
            _thread = new Thread (this, "DataCacheScheduler");
            _thread.setDaemon (true);
            _thread.start ();
        }
    }

    /**
     * Stop the evictions.
     */
    public synchronized void stop ()
    {
        _stop = true;
        notifyAll ();
    }

    public void run ()
    {
        // The epoch minute already handled. -1 makes the first pass evict at once.
        long minute = -1;
        try
        {
            while (true)
            {
                synchronized (this)
                {
                    if (_stop)
                        return;
                    long now = System.currentTimeMillis ();
                    // Once this minute is handled, the thread waits until the next minute starts.
                    // At now = 125000 that is minute 2, and the wait is 55000 ms. stop wakes the
                    // wait early.
                    if (now / 60000 == minute)
                    {
                        wait (60000 - now % 60000);
                        continue;
                    }
                    minute = now / 60000;
                }
                // Caches are cleared outside the lock, so a slow clear does not hold up
                // scheduleEviction or stop.
                evict (Calendar.getInstance ());
            }
        }
        catch (InterruptedException ie)
        {
        }
    }

    /**
     * Clear the caches whose schedule includes the given time.
     */
    void evict (Calendar time)
    {
        // Due caches are collected under the lock and cleared after it is released.
        List due = new ArrayList ();
        synchronized (this)
        {
            Map.Entry entry;
            for (Iterator itr = _schedules.entrySet ().iterator ();
                itr.hasNext ();)
            {
                entry = (Map.Entry) itr.next ();
                if (isDue ((BitSet[]) entry.getValue (), time))
                    due.add (entry.getKey ());
            }
        }

        DataCache cache;
        for (Iterator itr = due.iterator (); itr.hasNext ();)
        {
            cache = (DataCache) itr.next ();
            if (_log.isTraceEnabled ())
                _log.trace (s_loc.get ("cache-evict", cache.getName ()));
            cache.clear ();
        }
    }

    private static boolean isDue (BitSet[] times, Calendar time)
    {
        int val;
        for (int i = 0; i < times.length; i++)
        {
            val = time.get (FIELDS[i]);
            // Calendar counts months from 0 and schedules from 1, so January is 0 + 1.
            if (FIELDS[i] == Calendar.MONTH)
                val++;
            // BitSet.get past the set's size returns false, so such values never match.
            if (times[i] != null && !times[i].get (val))
                return false;
        }
        return true;
    }
}
