package kodo.datacache;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A cached query result: the cacheable forms of its rows.
 */
public class QueryResult
    extends ArrayList
{
    private final QueryKey _key;

    /**
     * Copies the rows of data into this list and keeps the key beside them.
     */
    public QueryResult (QueryKey key, Collection data)
    {
        super (data);
        _key = key;
    }

    public QueryKey getKey ()
    {
        return _key;
    }
}
