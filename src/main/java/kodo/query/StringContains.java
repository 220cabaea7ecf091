package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * True when the target string contains the argument string.
 */
public class StringContains
    implements FilterListener
{
    public static final String TAG = "stringContains";

    public String getTag ()
    {
        return TAG;
    }

    public boolean expectsArguments ()
    {
        return true;
    }

    public boolean expectsTarget ()
    {
        return true;
    }

    public Object evaluate (Object target, Class targetType, Object[] args,
        Class[] argTypes, Object candidate, KodoPersistenceManager pm)
    {
        // The target and the argument both go through toString, so values that are not strings are
        // compared by their text.
        return Boolean.valueOf (target.toString ().indexOf
            (args[0].toString ()) != -1);
    }

    public Class getType (Class targetType, Class[] argTypes)
    {
        return boolean.class;
    }
}
