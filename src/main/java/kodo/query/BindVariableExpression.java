/*
 * Evaluates the wrapped value, casts the result to a Collection and reports whether it holds any
 * element. The collection form of eval tests only the first candidate, passing it as both
 * candidate and original. A result that is not a Collection throws ClassCastException, which the
 * final evaluate methods inherited from Exp turn into false.
 */
package kodo.query;

import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

/**
 * Binds a variable to the collection of values of another value;
 * evaluates to true when that collection is not empty.
 */
class BindVariableExpression extends Exp
{
	private final BoundVariable _var;
	private final Val _val;


	public BindVariableExpression (BoundVariable var, Val val)
	{
		_var = var;
		_val = val;
	}


	public BoundVariable getVariable ()
	{
		return _var;
	}


	public Collection getVariableValues (java.lang.Object candidate, java.lang.Object orig, KodoPersistenceManager pm, java.lang.Object[] params)
	{
		java.lang.Object values = _val.eval (candidate, orig, pm, params);
		return getCollection (values);
	}


	/**
	 * Plain cast that subclasses can override to adapt other result shapes; a null result passes
	 * through and eval treats it as empty.
	 */
	protected Collection getCollection (java.lang.Object values)
	{
		return (Collection) values;
	}


	protected boolean eval (java.lang.Object candidate, java.lang.Object orig, KodoPersistenceManager pm, java.lang.Object[] params)
	{
		Collection vals = getVariableValues (candidate, orig, pm, params);
		if (vals == null || vals.isEmpty ())
			return false;
		else
			return true;
	}


	protected boolean eval (Collection candidates, KodoPersistenceManager pm, java.lang.Object[] params)
	{
		if (candidates == null || candidates.isEmpty ())
			return false;

		// Only the first candidate is checked, so a collection of several candidates gives the
		// same answer as its first element alone.
		java.lang.Object obj = candidates.iterator ().next ();
		return eval (obj, obj, pm, params);
	}
}
