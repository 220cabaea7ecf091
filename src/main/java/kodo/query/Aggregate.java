package kodo.query;

import java.util.Collection;
import java.util.Collections;

import kodo.runtime.KodoPersistenceManager;

/**
 * An aggregate of a value over a group of candidates, computed by an
 * {@link AggregateListener}.
 */
class Aggregate
    extends Val
{
    private final AggregateListener _listener;
    private final Val _arg;

    /**
     * The argument is null when the aggregate takes none.
     */
    public Aggregate (AggregateListener listener, Val arg)
    {
        _listener = listener;
        _arg = arg;
    }

    /**
     * Types handed to the listener; an empty array, never null, when the aggregate takes no
     * argument.
     */
    private Class[] getArgTypes ()
    {
        return (_arg == null) ? new Class[0] : new Class[]{ _arg.getType () };
    }

    public Class getType ()
    {
        return _listener.getType (getArgTypes ());
    }

    public boolean hasVariables ()
    {
        return _arg != null && _arg.hasVariables ();
    }

    protected Object eval (Object candidate, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        // A single candidate is aggregated as a group of one, and the one result is unwrapped.
        return first (eval (Collections.singletonList (candidate), orig, pm,
            params));
    }

    protected Collection eval (Collection candidates, Object orig,
        KodoPersistenceManager pm, Object[] params)
    {
        // With no argument, the listener receives the candidates themselves as its values.
        Collection args = (_arg == null) ? candidates
            : _arg.eval (candidates, orig, pm, params);
        return Collections.singletonList (_listener.evaluate (args,
            getArgTypes (), candidates, pm));
    }
}
