package kodo.query;

import java.util.Collection;
import java.util.Iterator;

import kodo.runtime.KodoPersistenceManager;

/**
 * Count aggregate listener: the number of non-null values.
 */
public class Count
    implements AggregateListener
{
    public static final String TAG = "count";

    public String getTag ()
    {
        return TAG;
    }

    public boolean expectsArguments ()
    {
        return true;
    }

    public Object evaluate (Collection args, Class[] argClasses,
        Collection candidates, KodoPersistenceManager pm)
    {
        // Null values are skipped, so an empty group or an all-null group counts 0.
        long count = 0;
        for (Iterator itr = args.iterator (); itr.hasNext ();)
            if (itr.next () != null)
                count++;
        // Boxed as Long to match the declared long type.
        return new Long (count);
    }

    public Class getType (Class[] argClasses)
    {
        return long.class;
    }
}
