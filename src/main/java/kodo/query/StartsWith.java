package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * The <code>startsWith</code> method of a string: true when the target
 * starts with the argument.
 */
public class StartsWith
    implements FilterListener
{
    public static final String TAG = "startsWith";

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
        // Compares case-sensitively, and only the first argument is used. A null target throws
        // NullPointerException.
        return Boolean.valueOf (target.toString ().startsWith
            (args[0].toString ()));
    }

    public Class getType (Class targetType, Class[] argTypes)
    {
        return boolean.class;
    }
}
