package com.belridex.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Properties whose {@link #keys} come in the order they were loaded or
 * set, keeping the order of a loaded file.
 */
public class FormatPreservingProperties
    extends Properties
{
    /**
     * Keys in order of first insertion; putting an existing key again keeps its place.
     */
    private final Set _order = new LinkedHashSet ();

    public synchronized Object put (Object key, Object value)
    {
        _order.add (key);
        return super.put (key, value);
    }

    public synchronized Object remove (Object key)
    {
        _order.remove (key);
        return super.remove (key);
    }

    public synchronized void clear ()
    {
        _order.clear ();
        super.clear ();
    }

    public synchronized Enumeration keys ()
    {
        // Enumerates a copy, so later puts and removes do not disturb an enumeration in progress.
        return Collections.enumeration (new LinkedHashSet (_order));
    }
}
