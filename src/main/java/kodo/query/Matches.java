package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * The <code>matches</code> method of a string: true when the target
 * matches the regular expression given as argument.
 */
public class Matches
    implements FilterListener
{
    public static final String TAG = "matches";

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
        // String.matches requires the whole target to match the pattern. "abc" does not match "b",
        // but it does match "a.c". Only the first argument is used, and a null target throws.
        return Boolean.valueOf (target.toString ().matches
            (args[0].toString ()));
    }

    public Class getType (Class targetType, Class[] argTypes)
    {
        return boolean.class;
    }
}
