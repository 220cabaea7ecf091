package com.belridex.manage.jmx.gui;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.time.Day;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;

class BelriDexTimeSeries
    extends TimeSeries
{
    private long _lastUpdateTime = 0;
    private long _lastUpdateMillis = 0;
    private transient Number _lastUpdateValue = null;

    public BelriDexTimeSeries(String name)
    {
        this(name, "Time", "Value", Day.class);
    }

    public BelriDexTimeSeries(String name, Class timePeriodClass)
    {
        this(name, "Time", "Value", timePeriodClass);
    }

    public BelriDexTimeSeries(String name, String domain, String range,
        Class timePeriodClass)
    {
        super(name, domain, range, timePeriodClass);

        // replace the backing list with a linked list
        super.data = new LinkedList(super.data);

        // do not fire change events on each added item
        setNotify(false);

        // keep a history of 60000 time periods
        setHistoryCount(60 * 1000);
    }

    public TimeSeries createCopy(int start, int end)
        throws CloneNotSupportedException
    {
        // The copy gets its own linked list, the same list type the constructor sets.
        BelriDexTimeSeries ts = (BelriDexTimeSeries)super.createCopy(start, end);
        List newList = new LinkedList();
        newList.addAll(ts.data);
        ts.data = newList;
        return ts;
    }

    /**
     * Checks whether the given interval has passed since the last update.
     * If it has and the series holds any items, the last value is added
     * again at the current time.
     */
    protected void checkIntervalForIdle(long ms)
    {
        Date now = new Date();
        // Repeats the last value at the current time so an idle series still reaches the present.
        // addOrUpdate resets _lastUpdateTime, so the next repeat waits another ms.
        if (getItemCount() > 0 && _lastUpdateTime < now.getTime() - ms)
        {
            addOrUpdate(new Millisecond(now), _lastUpdateValue);
        }
    }

    /**
     * Change events are turned off in the constructor, so listeners only hear of new items through
     * this call.
     */
    protected void sendNotifications()
    {
        notifyListeners(new SeriesChangeEvent(this));
    }

    protected void notifyListeners(SeriesChangeEvent e)
    {
        // IndexOutOfBoundsExceptions raised while notifying are ignored.
        try
        {
            super.notifyListeners(e);
        }
        catch (IndexOutOfBoundsException ioobe)
        {
        }
    }

    public TimeSeriesDataItem addOrUpdate(RegularTimePeriod period, Number value)
    {
        _lastUpdateTime = System.currentTimeMillis();
        _lastUpdateValue = value;
        return super.addOrUpdate(period, value);
    }

    /**
     * Adds a sample so that the previous value is held up to the new one:
     * if there is a gap, the last value is added one millisecond before
     * the new sample. Samples not newer than the last one are skipped.
     */
    public void belriDexAddSampleHold(long time, Number value)
    {
        // For a gap, the old value is repeated one millisecond before the new sample so the plot
        // steps instead of sloping. Last sample at 1000 and new at 1005 adds the old value at
        // 1004, then the new one at 1005. At 1001 nothing is inserted, since 1000 is not past the
        // last sample.
        if (time > _lastUpdateMillis)
        {
            long millisPast = time - 1;
            // A zero _lastUpdateTime means no update yet, so there is no held value to repeat.
            if (_lastUpdateTime > 0 && millisPast > _lastUpdateMillis)
            {
                add(new Millisecond(new Date(millisPast)), _lastUpdateValue);
                add(new Millisecond(new Date(time)), value);
            }
            else
            {
                add(new Millisecond(new Date(time)), value);
            }
            _lastUpdateMillis = time;
            _lastUpdateValue = value;
        }
        _lastUpdateTime = System.currentTimeMillis();
    }

    public void belriDexAdd(long time, Number value)
    {
        _lastUpdateTime = System.currentTimeMillis();
        if (time > _lastUpdateMillis)
        {
            add(new Millisecond(new Date(time)), value);
            _lastUpdateMillis = time;
            _lastUpdateValue = value;
        }
    }
}
