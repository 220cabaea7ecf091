/*
 * A value that exposes its argument values as an array.
 */
package kodo.query;

public interface Args extends Value
{
	public Value[] getArgs ();
}
