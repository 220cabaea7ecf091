package kodo.datacache;

import java.util.List;

/**
 * A cached query result that expires after the timeout of its key.
 */
class TimedQueryResult
{
    private final List _data;
    private final long _expiration;

    public TimedQueryResult (QueryKey qk, List data)
    {
        _data = data;
        // A negative timeout never expires and is stored as -1. A timeout of 5000 ms expires 5 s
        // after construction; a timeout of 0 is expired at once.
        _expiration = (qk.getTimeout () < 0) ? -1
            : System.currentTimeMillis () + qk.getTimeout ();
    }

    /**
     * The result, or null once it has expired.
     */
    public List getData ()
    {
        if (_expiration != -1 && _expiration <= System.currentTimeMillis ())
            return null;
        return _data;
    }
}
