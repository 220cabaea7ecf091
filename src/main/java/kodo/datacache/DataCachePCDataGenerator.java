package kodo.datacache;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;

/**
 * Makes the data objects that hold instances in the data cache, when the
 * configuration asks for dynamic data structures.
 */
public class DataCachePCDataGenerator
{
    public DataCachePCDataGenerator (JDOConfiguration conf)
    {
    }

    /**
     * A new, empty data object for the given oid.
     */
    public DataCachePCData generatePCData (Object oid, ClassMetaData meta)
    {
        // Every call gives a new, empty DataCachePCData, sized and timed from the class metadata.
        return new DataCachePCData (oid, meta);
    }
}
