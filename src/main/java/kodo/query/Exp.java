/*
 * Base boolean expression whose final evaluate methods call the protected eval hooks. Any
 * ClassCastException or NullPointerException raised during evaluation is turned into false, so
 * subclasses may cast and dereference without checks. Both default hooks return true.
 */
package kodo.query;

import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

class Exp implements Expression
{
	/**
	 * The candidate and its original are both passed through to eval.
	 */
	public final boolean evaluate (java.lang.Object candidate, java.lang.Object orig, KodoPersistenceManager pm, java.lang.Object[] params)
	{
		// Other runtime exceptions are not caught and propagate to the caller.
		try
		{
			return eval (candidate, orig, pm, params);
		}
		catch (ClassCastException cce)
		{
			return false;
		}
		catch (NullPointerException npe)
		{
			return false;
		}
	}


	/**
	 * Same exception handling as the single-candidate form, applied to the whole collection.
	 */
	public final boolean evaluate (Collection candidates, KodoPersistenceManager pm, java.lang.Object[] params)
	{
		try
		{
			return eval (candidates, pm, params);
		}
		catch (ClassCastException cce)
		{
			return false;
		}
		catch (NullPointerException npe)
		{
			return false;
		}
	}


	protected boolean eval (java.lang.Object candidate, java.lang.Object orig, KodoPersistenceManager pm, java.lang.Object[] params)
	{
		return true;
	}


	protected boolean eval (Collection candidates, KodoPersistenceManager pm, java.lang.Object[] params)
	{
		return true;
	}
}
