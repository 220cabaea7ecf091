package kodo.query;

import java.util.ArrayList;
import java.util.List;

import kodo.runtime.KodoPersistenceManager;

/**
 * The arguments of a method call; evaluates to an array of their values.
 */
class ArgumentList
    extends Val
    implements Args
{
    /**
     * Always holds at least two entries, since the only constructor adds two.
     */
    private final List _args = new ArrayList (3);

    public ArgumentList (Val val1, Val val2)
    {
        _args.add (val1);
        _args.add (val2);
    }

    public void add (Val val)
    {
        _args.add (val);
    }

    public Value[] getArgs ()
    {
        // Copying into a Value array throws ArrayStoreException if any entry is not a Value.
        return (Value[]) _args.toArray (new Value[_args.size ()]);
    }

    /**
     * The types of the arguments.
     */
    public Class[] getTypes ()
    {
        Class[] types = new Class[_args.size ()];
        for (int i = 0; i < types.length; i++)
            types[i] = ((Val) _args.get (i)).getType ();
        return types;
    }

    public Class getType ()
    {
        return Object[].class;
    }

    public boolean hasVariables ()
    {
        for (int i = 0; i < _args.size (); i++)
            if (((Val) _args.get (i)).hasVariables ())
                return true;
        return false;
    }

    protected Object eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        // One value per argument, in the order added; Extension casts this result to Object[].
        Object[] vals = new Object[_args.size ()];
        for (int i = 0; i < vals.length; i++)
            vals[i] = ((Val) _args.get (i)).eval (candidate, orig, pm,
                params);
        return vals;
    }
}
