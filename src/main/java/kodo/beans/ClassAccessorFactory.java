/*
 * Produces class accessors from an instance, or from a class plus context.
 */
package kodo.beans;

public interface ClassAccessorFactory {
    public ClassAccessor getClassAccessor(Object obj);
    public ClassAccessor getClassAccessor(Class cls, Object context);
}
