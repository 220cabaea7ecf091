package com.belridex.license;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Simple implementation of the {@link Capabilities} interface based on
 * Maps.
 */
public class SimpleCapabilities
    implements Capabilities
{
    /**
     * Keys are capability bits. As these are HashMaps, the order of descriptions and bundles is
     * unspecified.
     */
    private final Map _descs = new HashMap ();
    private final Map _bundles = new HashMap ();

    /**
     * Add a capability to the mapping of capability constants to
     * descriptors used in {@link #getDescription} and {@link #fromDescription}.
     *
     * @param cap the capability bundle constant
     * @param desc the capability bundle's english description
     */
    protected void addCapability (int cap, String desc)
    {
        // Adding the same bit again replaces its description.
        _descs.put (new Integer (cap), desc);
    }

    /**
     * Add a bundle of capabilities to the mapping of bundles used by
     * {@link #fromBundle}.
     */
    protected void addBundle (String name, int cap)
    {
        _bundles.put (name, new Integer (cap));
    }

    public String[] getDescription (int caps)
    {
        Collection descs = new LinkedList ();
        // -1 returns every description instead of testing bits.
        if (caps != -1)
        {
            Map.Entry entry;
            for (Iterator itr = _descs.entrySet ().iterator (); 
                itr.hasNext ();)
            {
                entry = (Map.Entry) itr.next ();
                // The test is > 0, so a constant using the sign bit is never reported. Constants
                // must be positive powers of two.
                if ((caps & ((Number) entry.getKey ()).intValue ()) > 0)
                    descs.add (entry.getValue ().toString ());
            }
        }
        else
            descs = _descs.values ();

        return (String[]) (descs.toArray (new String[descs.size ()]));
    }

    public int fromDescription (String name)
    {
        Map.Entry entry;
        for (Iterator itr = _descs.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            // The first match wins, so with duplicate descriptions the returned bit is
            // unspecified.
            if (entry.getValue ().equals (name))
                return ((Number) entry.getKey ()).intValue ();
        }
        return -1;
    }

    public String[] getBundles ()
    {
        Collection names = _bundles.keySet ();
        return (String[]) names.toArray (new String[names.size ()]);
    }

    public int fromBundle (String name)
    {
        Number cap = (Number) _bundles.get (name);
        // Unknown names give -1.
        return (cap == null) ? -1 : cap.intValue ();
    }
}
