/*
 * Pairs a PCData with an absolute expiration time in milliseconds and forwards every PCData method
 * unchanged to the wrapped instance. The expiration time is set once in the constructor and read
 * through getExpirationTime, which TimedDataCache compares with System.currentTimeMillis to decide
 * whether a cached entry has expired.
 */
package kodo.datacache;

import java.util.BitSet;

import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoStateManager;
import kodo.runtime.PCData;

/**
 * Wrapper for a PCData instance that has an expiration time.
 *
 */
class TimedPCData
    implements PCData
{
    /**
     * All field values, versions and load/store calls go to this instance, so a change made
     * through the wrapper changes the wrapped data.
     */
    private PCData _data;
    /**
     * Absolute clock time, not a duration; to expire in one minute, pass
     * System.currentTimeMillis() + 60000.
     */
    private long _expirationTime;

    /**
     * Expiration time is the time in millis, as taken from
     * <code>System.currentTimeMillis</code> when this data should
     * expire.
     */
    public TimedPCData(PCData data, long expirationTime)
    {
        _data = data;
        _expirationTime = expirationTime;
    }

    public long getExpirationTime()
    {
        return _expirationTime;
    }

    public Object getObjectId()
    {
        return _data.getObjectId();
    }

    public Class getType()
    {
        return _data.getType();
    }

    public Object getData(int index)
    {
        return _data.getData(index);
    }

    /**
     * Writing data does not extend the expiration time.
     */
    public void setData(int index, Object val)
    {
        _data.setData(index, val);
    }

    public void clearData(int index)
    {
        _data.clearData(index);
    }

    public Object getImplData()
    {
        return _data.getImplData();
    }

    public void setImplData(Object val)
    {
        _data.setImplData(val);
    }

    public Object getImplData(int index)
    {
        return _data.getImplData(index);
    }

    public void setImplData(int index, Object val)
    {
        _data.setImplData(index, val);
    }

    public Object getIntermediate(int index)
    {
        return _data.getIntermediate(index);
    }

    public void setIntermediate(int index, Object val)
    {
        _data.setIntermediate(index, val);
    }

    public boolean isLoaded(int index)
    {
        return _data.isLoaded(index);
    }

    public void setLoaded(int index, boolean loaded)
    {
        _data.setLoaded(index, loaded);
    }

    public Object getVersion()
    {
        return _data.getVersion();
    }

    public void setVersion(Object version)
    {
        _data.setVersion(version);
    }

    /**
     * The wrapper does not check expiry itself before loading into a state manager.
     */
    public void load(KodoStateManager sm, FetchConfiguration fetch, Object ctx)
    {
        _data.load(sm, fetch, ctx);
    }

    public void load(KodoStateManager sm, BitSet fields, FetchConfiguration fetch, Object ctx)
    {
        _data.load(sm, fields, fetch, ctx);
    }

    public void store(KodoStateManager sm)
    {
        _data.store(sm);
    }

    public void store(KodoStateManager sm, BitSet fields)
    {
        _data.store(sm, fields);
    }
}
