/*
 * Declares the kinds a query constant can report through getConstantType, each a separate String
 * object built by its own static method. It also gives read and write access to the constant's
 * value.
 */
package kodo.query;

public interface Constant extends Value
{


	public static final Object TYPE_SINGLE_QUOTED_STRING = begin$TYPE_SINGLE_QUOTED_STRING();
	static Object begin$TYPE_SINGLE_QUOTED_STRING() {
		return "SINGLE_QUOTED_STRING";
	}

	public static final Object TYPE_STRING = begin$TYPE_STRING();
	static Object begin$TYPE_STRING() {
		return "STRING";
	}

	public static final Object TYPE_BOOLEAN = begin$TYPE_BOOLEAN();
	static Object begin$TYPE_BOOLEAN() {
		return "BOOLEAN";
	}

	public static final Object TYPE_NUMBER = begin$TYPE_NUMBER();
	static Object begin$TYPE_NUMBER() {
		return "NUMBER";
	}

	public static final Object TYPE_UNKNOWN = begin$TYPE_UNKNOWN();
	static Object begin$TYPE_UNKNOWN() {
		return "UNKNOWN";
	}


	public Object getConstantType ();

	public Object getValue ();

	/**
	 * The value is replaced in place, so every holder of this constant sees the change.
	 */
	public void setValue (java.lang.Object obj);
}
