package com.belridex.manage.jmx.gui;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jfree.data.time.TimeSeries;

/**
 * Daemon thread that periodically sends pending notifications for
 * the watched time series.
 */
public class StatisticUpdateThread extends Thread
{
    private Set _times;

    protected StatisticUpdateThread()
    {
	// The synchronized set lets callers add and remove series while this thread runs. Iteration
	// below still locks the set by hand, as synchronizedSet requires.
	_times = Collections.synchronizedSet(new HashSet());
	this.setDaemon(true);
    }
    
    /**
     * Add the given {@link TimeSeries} to the set to watch.
     */
    protected void addTimeSeries(TimeSeries ts)
    {
	_times.add(ts);
    }

    /**
     * Remove the given {@link TimeSeries} from the set to watch.
     */
    protected void removeTimeSeries(TimeSeries ts)
    {
	_times.remove(ts);
    }

    protected void clear()
    {
	_times.clear();
    }

    public void run()
    {
	while (true)
	{
	    // Holding the lock during iteration blocks add, remove and clear until a full sweep
	    // finishes, which prevents ConcurrentModificationException.
	    synchronized (_times)
	    {
		try
		{
		    Iterator iter = _times.iterator();
		    while (iter.hasNext())
		    {

			// Anything added here that is not a BelriDexTimeSeries throws ClassCastException,
			// which the catch below absorbs. The remaining series in that sweep are then skipped.
			BelriDexTimeSeries ts = (BelriDexTimeSeries)iter.next();
			ts.sendNotifications();
		    }
		}
		catch (Exception e)
		{
		    // not fatal; keep updating
		    e.printStackTrace();
		}
	    }
	    try
	    {
		// The lock is released before sleeping, so callers are blocked only during a sweep,
		// roughly once per second. An interrupt does not end the loop.
		Thread.currentThread().sleep(1000);
	    }
	    catch (InterruptedException ie)
	    {
	    }
	}
    }
}
