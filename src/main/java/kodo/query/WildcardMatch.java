package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * True when the target string matches the argument pattern, where
 * <code>*</code> stands for any characters and <code>?</code> for one.
 */
public class WildcardMatch
    implements FilterListener
{
    public static final String TAG = "wildcardMatch";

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
        // String.matches must cover the whole target, so "ab*" matches "abc" but not "xabc". A
        // null target or argument throws here.
        return Boolean.valueOf (target.toString ().matches
            (toRegex (args[0].toString ())));
    }

    public Class getType (Class targetType, Class[] argTypes)
    {
        return boolean.class;
    }

    /**
     * The regular expression for a wildcard pattern.
     */
    static String toRegex (String pattern)
    {
        StringBuffer buf = new StringBuffer ();
        char c;
        for (int i = 0; i < pattern.length (); i++)
        {
            c = pattern.charAt (i);
            // Example: "a?c*" becomes "a.c.*", and "a.b" becomes "a\.b". Letters and digits stay
            // unescaped, because a backslash before them could form a regex class such as \d.
            if (c == '*')
                buf.append (".*");
            else if (c == '?')
                buf.append ('.');
            else if (Character.isLetterOrDigit (c))
                buf.append (c);
            else
                buf.append ('\\').append (c);
        }
        return buf.toString ();
    }
}
