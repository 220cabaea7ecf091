package kodo.query;

import java.io.Serializable;

import kodo.runtime.KodoPersistenceManager;

/**
 * Represents a filter listener that can be registered with a {@link Query} for
 * in-memory execution.
 *
 */
public interface FilterListener
    extends Serializable
{
    /**
     * Return the tag for this filter listener. The tag is used to uniquely
     * identify a listener in a filter. Tags should be alphanumeric with no
     * spaces or special characters.
     */
    public String getTag();

    /**
     * Return whether this listener expects arguments.
     */
    public boolean expectsArguments();

    /**
     * Return whether this listener expects a direct target.
     */
    public boolean expectsTarget();

    /**
     * Evaluate this listener with the given arguments.
     *
     * @param target the direct target of this method call,
     * or null if not applicable
     * @param targetType the target class
     * @param args the method arguments
     * @param argTypes the method argument types
     * @param candidate the candidate instance
     * @param pm the persistence manager in use
     * @return the return result from the method
     */
    public Object evaluate(Object target, Class targetType,
        Object[] args, Class[] argTypes, Object candidate,
        KodoPersistenceManager pm);

    /**
     * Return the return type of the method so that parsers can generate
     * for in-memory or datastore filters.
     *
     * @param targetType the target class, as it is known, or null if unknown
     * @param argTypes the argument types
     */
    public Class getType(Class targetType, Class[] argTypes);
}
