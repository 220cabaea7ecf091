/*
 * Tests whether the collection produced by the first value contains the result of the second
 * value. This is done either for a single candidate or over a collection of candidates.
 */
package kodo.query;

import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

class ContainsExpression extends Exp
{
	private final Val _val1;
	private final Val _val2;


	public ContainsExpression (Val val1, Val val2)
	{
		_val1 = val1;
		_val2 = val2;
	}


	protected boolean eval (java.lang.Object candidate, java.lang.Object orig, KodoPersistenceManager pm, java.lang.Object[] params)
	{
		java.lang.Object obj = _val1.eval (candidate, orig, pm, params);
		Collection coll = getCollection (obj);
		// An empty or null collection is false without evaluating the second value; membership
		// follows the collection's own contains.
		return (coll != null && !coll.isEmpty ()
            && coll.contains (_val2.eval (candidate, orig, pm, params)));
	}


	protected boolean eval (Collection candidates, KodoPersistenceManager pm, java.lang.Object[] params)
	{
		// In the collection form each value yields a collection of results and only the first
		// element of each is used, so the first result of _val1 must itself be a Collection.
		Collection coll = _val1.eval (candidates, null, pm, params);
		if (coll == null || coll.isEmpty ())
			return false;

		coll = getCollection (coll.iterator ().next ());
		if (coll == null || coll.isEmpty ())
			return false;

		Collection coll2 = _val2.eval (candidates, null, pm, params);
		if (coll2 == null || coll2.isEmpty ())
			return false;

		return coll.contains (coll2.iterator ().next ());
	}


	/**
	 * A non-Collection result throws ClassCastException, which Exp's evaluate methods turn into
	 * false.
	 */
	protected Collection getCollection (java.lang.Object obj)
	{
		return (Collection) obj;
	}
}
