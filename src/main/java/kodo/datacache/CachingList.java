package kodo.datacache;

import java.util.List;

/**
 * A result list that puts its results into the query cache once it has
 * read them all.
 */
public interface CachingList
    extends List
{
    /**
     * Whether the results will still be cached.
     */
    public boolean isCaching ();

    /**
     * Stop caching the results.
     */
    public void abortCaching ();
}
