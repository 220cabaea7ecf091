package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * The <code>endsWith</code> method of a string: true when the target ends
 * with the argument.
 */
public class EndsWith
    implements FilterListener
{
    public static final String TAG = "endsWith";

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
        // Both sides are compared as strings through toString; a null target or an empty argument
        // array throws.
        return Boolean.valueOf (target.toString ().endsWith
            (args[0].toString ()));
    }

    public Class getType (Class targetType, Class[] argTypes)
    {
        return boolean.class;
    }
}
