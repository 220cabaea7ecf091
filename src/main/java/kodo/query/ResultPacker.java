package kodo.query;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Fills instances of a query's result class with result values: an
 * array, a map by alias, the value itself when it is of the result class,
 * or a new instance through a constructor taking the values or through
 * setters, public fields or a put method named by the aliases.
 */
public class ResultPacker
{
    private static final Localizer _loc = Localizer.forPackage
        (ResultPacker.class);

    private final String[] _aliases;
    private final Class _resultClass;

    /**
     * A packer for candidate instances.
     */
    public ResultPacker (Class candidate, String alias, Class resultClass)
    {
        // A candidate instance is packed as a projection with one column.
        this (new Class[]{ candidate }, new String[]{ alias }, resultClass);
    }

    /**
     * A packer for projections of the given types and aliases.
     */
    public ResultPacker (Class[] types, String[] aliases, Class resultClass)
    {
        _aliases = aliases;
        _resultClass = resultClass;
    }

    /**
     * Pack a single result value.
     */
    public Object pack (Object result)
    {
        return pack (new Object[]{ result });
    }

    /**
     * Pack the values of a projection.
     */
    public Object pack (Object[] result)
    {
        // An Object[] result class gets the array back unchanged, even when it holds a single
        // value.
        if (_resultClass == Object[].class)
            return result;
        // A lone value that is null, or already of the result class, is returned as it is.
        // Primitive classes are compared through their wrapper, so an int result class accepts an
        // Integer.
        if (result.length == 1 && (result[0] == null
            || Filters.wrap (_resultClass).isInstance (result[0])))
            return result[0];

        try
        {
            if (Map.class.isAssignableFrom (_resultClass))
            {
                // A Map interface is filled with a HashMap. A concrete Map class needs a public
                // no-argument constructor.
                Map map = (_resultClass.isInterface ()) ? new HashMap ()
                    : (Map) _resultClass.newInstance ();
                // A missing alias puts the value under a null key.
                for (int i = 0; i < result.length; i++)
                    map.put (getAlias (i), result[i]);
                return map;
            }

            Constructor[] cons = _resultClass.getConstructors ();
            // The first public constructor whose count and types fit all the values is used.
            // getConstructors returns constructors in no fixed order.
            for (int i = 0; i < cons.length; i++)
                if (fits (cons[i].getParameterTypes (), result))
                    return cons[i].newInstance (result);

            // Otherwise the class needs a public no-argument constructor, and each value is set by
            // its alias.
            Object obj = _resultClass.newInstance ();
            for (int i = 0; i < result.length; i++)
                set (obj, getAlias (i), result[i]);
            return obj;
        }
        catch (UserException ue)
        {
            // A user error is rethrown as it is, so the message from set is not wrapped again as a
            // packing error.
            throw ue;
        }
        catch (Exception e)
        {
            throw new UserException (_loc.get ("pack-err", _resultClass,
                e.toString ()), e);
        }
    }

    private String getAlias (int i)
    {
        // Aliases may be null or shorter than the values; the missing ones give null.
        return (_aliases != null && i < _aliases.length) ? _aliases[i] : null;
    }

    private static boolean fits (Class[] params, Object[] vals)
    {
        if (params.length != vals.length)
            return false;
        for (int i = 0; i < params.length; i++)
            if ((vals[i] == null) ? params[i].isPrimitive ()
                : !Filters.wrap (params[i]).isInstance (vals[i]))
                return false;
        return true;
    }

    /**
     * Set a value by a setter, a public field or a put method.
     */
    private void set (Object obj, String alias, Object val)
        throws Exception
    {
        if (alias != null)
        {
            // The alias "price" gives "setPrice".
            String setter = "set" + Character.toUpperCase (alias.charAt (0))
                + alias.substring (1);
            Method[] meths = _resultClass.getMethods ();
            for (int i = 0; i < meths.length; i++)
                if (meths[i].getName ().equals (setter)
                    && fits (meths[i].getParameterTypes (),
                    new Object[]{ val }))
                {
                    meths[i].invoke (obj, new Object[]{ val });
                    return;
                }

            try
            {
                Field field = _resultClass.getField (alias);
                // A static field is passed over, and the put method is tried next.
                if (!Modifier.isStatic (field.getModifiers ()))
                {
                    field.set (obj, val);
                    return;
                }
            }
            catch (NoSuchFieldException nsfe)
            {
            }

            try
            {
                // Needs a public put(Object, Object); the alias is used as the key.
                Method put = _resultClass.getMethod ("put",
                    new Class[]{ Object.class, Object.class });
                put.invoke (obj, new Object[]{ alias, val });
                return;
            }
            catch (NoSuchMethodException nsme)
            {
            }
        }
        // Reached when the alias is null or none of a setter, a field or put fits.
        throw new UserException (_loc.get ("no-result-setter", _resultClass,
            alias));
    }
}
