package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * The <code>toLowerCase</code> method of a string.
 */
public class ToLowerCase
    implements FilterListener
{
    public static final String TAG = "toLowerCase";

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
        // Uses the default locale, and the target goes through toString first. Arguments are never
        // read, since this listener expects none.
        return target.toString ().toLowerCase ();
    }

    public Class getType (Class targetType, Class[] argTypes)
    {
        return String.class;
    }
}
