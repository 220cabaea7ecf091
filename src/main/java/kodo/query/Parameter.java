package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * A query parameter; its value is taken from the parameter array by
 * position.
 */
class Parameter
    extends Val
{
    private final String _name;
    private final int _index;
    private Class _type;

    public Parameter (String name, Class type, int index)
    {
        _name = name;
        _type = type;
        _index = index;
    }

    public String getName ()
    {
        return _name;
    }

    public Class getType ()
    {
        return _type;
    }

    public void castTo (Class type)
    {
        // Only the type can change after construction. The name and index stay fixed.
        _type = type;
    }

    protected Object eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        // The index comes from the declaration. The array must hold at least index + 1 values, or
        // this throws ArrayIndexOutOfBoundsException.
        return params[_index];
    }
}
