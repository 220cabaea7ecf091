/*
 * A query variable that holds one value of a declared type; eval returns the last stored value and
 * ignores the candidate. setValue rejects values that do not fit the current type, and castTo or
 * setImplicitType change that type.
 */
package kodo.query;

import kodo.runtime.KodoPersistenceManager;

class BoundVariable extends Val
{
	private final String _name;
	private Class _type = null;
	private java.lang.Object _val = null;


	public BoundVariable (String name, Class type)
	{
		_name = name;
		_type = type;
	}


	public boolean setValue (java.lang.Object value)
	{
		// Null is always accepted; for example, with type Number a String is rejected, false is
		// returned and the old value is kept.
		if (value != null
            && !_type.isAssignableFrom (value.getClass ()))
			return false;

		_val = value;
		return true;
	}  


	public boolean isVariable()
	{
		return true;
	}


	public Class getType ()
	{
		return _type;
	}


	/**
	 * Unlike castTo, this replaces the type without any compatibility check.
	 */
	public void setImplicitType (Class type)
	{
		_type = type;
	}


	public boolean hasVariables ()
	{
		return true;
	}


	public void castTo (Class type)
	{
		// Accepts a supertype or a subtype of the current type; unrelated types throw, e.g. Number
		// to Integer passes but String to Integer fails.
		if (!_type.isAssignableFrom(type)
            && !(type.isAssignableFrom(_type)))
			throw new ClassCastException(_type.getName());

		_type = type;
	}


	protected java.lang.Object eval (java.lang.Object candidate, java.lang.Object orig, KodoPersistenceManager pm, java.lang.Object[] params)
	{
		return _val;
	}
}
