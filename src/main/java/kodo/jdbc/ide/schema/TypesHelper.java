package kodo.jdbc.ide.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Names of the JDBC types of {@link Types}.
 */
public class TypesHelper
{
    /**
     * Type code to name, in code order.
     */
    private static final Map _names = new TreeMap ();

    static {
        // getFields returns only public members, so the table lists the public constants of Types.
        Field[] fields = Types.class.getFields ();
        for (int i = 0; i < fields.length; i++) {
            // Only static int fields are type codes; any other field is skipped.
            if (fields[i].getType () != int.class
                || !Modifier.isStatic (fields[i].getModifiers ()))
                continue;
            try {
                // If two constants share a code, put keeps just one name for it.
                _names.put (new Integer (fields[i].getInt (null)),
                    fields[i].getName ());
            } catch (IllegalAccessException iae) {
            }
        }
    }

    /**
     * The name of the given type code, such as VARCHAR; the number itself
     * for an unknown code.
     */
    public static String getType (int type)
    {
        // An unknown code falls back to its decimal text, e.g. 12345 gives "12345".
        String name = (String) _names.get (new Integer (type));
        return (name == null) ? String.valueOf (type) : name;
    }

    /**
     * All type codes, in ascending order.
     */
    public static int[] getTypes ()
    {
        // TreeMap keys iterate in ascending order, so the array comes out sorted by code.
        int[] types = new int[_names.size ()];
        int i = 0;
        for (Iterator itr = _names.keySet ().iterator (); itr.hasNext ();)
            types[i++] = ((Integer) itr.next ()).intValue ();
        return types;
    }
}
