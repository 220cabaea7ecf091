package kodo.query;

import kodo.runtime.KodoPersistenceManager;

/**
 * The value of a {@link FilterListener} applied to a target and arguments.
 */
class Extension
    extends Val
{
    private final FilterListener _listener;
    private final Val _target;
    private final Val _args;

    /**
     * The target and the arguments may each be null.
     */
    public Extension (FilterListener listener, Val target, Val args)
    {
        _listener = listener;
        _target = target;
        _args = args;
    }

    /**
     * Null when there is no target.
     */
    private Class getTargetType ()
    {
        return (_target == null) ? null : _target.getType ();
    }

    private Class[] getArgTypes ()
    {
        // No arguments gives empty type and value arrays, never null.
        if (_args == null)
            return new Class[0];
        // An ArgumentList supplies one type and one value per argument; any other value is passed
        // as a single argument.
        if (_args instanceof ArgumentList)
            return ((ArgumentList) _args).getTypes ();
        return new Class[]{ _args.getType () };
    }

    public Class getType ()
    {
        return _listener.getType (getTargetType (), getArgTypes ());
    }

    public boolean hasVariables ()
    {
        return (_target != null && _target.hasVariables ())
            || (_args != null && _args.hasVariables ());
    }

    protected Object eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        Object target = (_target == null) ? null
            : _target.eval (candidate, orig, pm, params);
        Object[] args;
        if (_args == null)
            args = new Object[0];
        else if (_args instanceof ArgumentList)
            args = (Object[]) _args.eval (candidate, orig, pm, params);
        else
            args = new Object[]{ _args.eval (candidate, orig, pm, params) };
        // The listener also receives the candidate and the persistence manager.
        return _listener.evaluate (target, getTargetType (), args,
            getArgTypes (), candidate, pm);
    }
}
