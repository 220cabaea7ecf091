package kodo.query;

import java.io.Serializable;
import java.util.Collection;

import kodo.runtime.KodoPersistenceManager;

/**
 * An aggregate function such as count or sum that a query applies to its candidates; serializable
 * so it can travel with the query.
 */
public interface AggregateListener
	extends Serializable
{
	/**
	 * The tag identifying this listener, eg "count", "sum", etc.
	 */
	public String getTag ();

	/**
	 * Return whether this listener expects arguments.
	 */
	public boolean expectsArguments ();

	/**
	 * Evaluate this listener against the given collection.
	 */
	public java.lang.Object evaluate (Collection candidates,
        java.lang.Class[] args,
        Collection source, KodoPersistenceManager from);

	/**
	 * Return type after evaluation.
	 */
	public java.lang.Class getType (java.lang.Class[] args);
}
