/*
 * Holds a fixed value for in-memory query evaluation: eval returns the stored value whatever the
 * candidate, and getType reports the value's runtime class, or Object.class when the value is
 * null. The constant-type marker is checked once at construction and kept unchanged, while
 * setValue may later replace the value itself.
 */
package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * Represents a constant value of a certain type.  The statement
 * <code>new InMemoryConstant (val, ctype).getType()</code>
 * will actually return the underlying type of <code>val</code>.
 *
 */
class InMemoryConstant
    extends Val
    implements Constant
{
    private Object _val;
    private Object _ctype;

    /**
     * Constructor.  Supply constant value.
     */
    public InMemoryConstant(Object val, Object ctype)
    {
        _val = val;
        _ctype = ctype;
        // The markers are compared by reference with !=, so only the exact Constant.TYPE_* objects
        // pass; any other object, including null, raises IllegalArgumentException with its text.
        if (ctype != Constant.TYPE_BOOLEAN &&
            ctype != Constant.TYPE_NUMBER &&
            ctype != Constant.TYPE_SINGLE_QUOTED_STRING &&
            ctype != Constant.TYPE_STRING &&
            ctype != Constant.TYPE_UNKNOWN)
            throw new IllegalArgumentException((ctype == null) ?
                        "null" : ctype.toString());
    }

    public boolean isVariable()
    {
        return false;
    }

    public Class getType()
    {
        return (_val == null) ? Object.class : _val.getClass();
    }

    public void setImplicitType(Class type)
    {
    }

    public boolean hasVariables()
    {
        return false;
    }

    protected Object eval(Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        return _val;
    }

    public Object getConstantType()
    {
        return _ctype;
    }

    public Object getValue()
    {
        return _val;
    }

    public void setValue(Object val)
    {
        _val = val;
    }
}
