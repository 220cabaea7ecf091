package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * The <code>toUpperCase</code> method of a string.
 */
public class ToUpperCase
    implements FilterListener
{
    public static final String TAG = "toUpperCase";

    public String getTag ()
    {
        return TAG;
    }

    public boolean expectsArguments ()
    {
        return false;
    }

    public boolean expectsTarget ()
    {
        return true;
    }

    public Object evaluate (Object target, Class targetType, Object[] args,
        Class[] argTypes, Object candidate, KodoPersistenceManager pm)
    {
        // A null target throws here. The result follows the default locale's case rules, so it can
        // differ between machines.
        return target.toString ().toUpperCase ();
    }

    public Class getType (Class targetType, Class[] argTypes)
    {
        return String.class;
    }
}
