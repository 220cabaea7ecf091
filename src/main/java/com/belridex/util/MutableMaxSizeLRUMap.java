package com.belridex.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that drops its least recently used entries beyond a maximum size
 * that may change; each dropped entry is passed to
 * {@link #processRemovedLRU}.
 */
public class MutableMaxSizeLRUMap
    extends LinkedHashMap
{
    private int _max;

    public MutableMaxSizeLRUMap (int maxSize)
    {
        // Access order: every get moves its entry to the end, so the first entry in iteration is
        // the least recently used.
        super (16, 0.75f, true);
        _max = maxSize;
    }

    public int maxSize ()
    {
        return _max;
    }

    /**
     * Set the maximum size, dropping the oldest entries above it.
     */
    public void setMaxSize (int maxSize)
    {
        // A smaller maximum drops entries at once, each passed to processRemovedLRU.
        _max = maxSize;
        while (size () > _max)
            removeLRU ();
    }

    protected boolean removeEldestEntry (Map.Entry eldest)
    {
        if (size () > _max)
            removeLRU ();
        // The entry is already removed above so that processRemovedLRU sees it; returning true
        // would remove another.
        return false;
    }

    private void removeLRU ()
    {
        Iterator itr = entrySet ().iterator ();
        Map.Entry entry = (Map.Entry) itr.next ();
        itr.remove ();
        processRemovedLRU (entry.getKey (), entry.getValue ());
    }

    /**
     * Called for each entry dropped for being least recently used.
     */
    protected void processRemovedLRU (Object key, Object value)
    {
    }
}
