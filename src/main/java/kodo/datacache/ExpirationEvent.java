package kodo.datacache;

import java.util.EventObject;

/**
 * The removal or expiration of the entry of a key (an object id, or a
 * query key) from a cache.
 */
public class ExpirationEvent
    extends EventObject
{
    private final Object _key;
    /**
     * True for expiration, false for removal.
     */
    private final boolean _expired;

    /**
     * @param expired true if the entry expired, false if it was removed
     */
    public ExpirationEvent (Object source, Object key, boolean expired)
    {
        super (source);
        _key = key;
        _expired = expired;
    }

    public Object getKey ()
    {
        return _key;
    }

    /**
     * The key, as an object id for data caches.
     */
    public Object getObjectId ()
    {
        return _key;
    }

    public boolean isExpired ()
    {
        return _expired;
    }
}
