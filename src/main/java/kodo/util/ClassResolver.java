package kodo.util;

/**
 * Chooses the class loader to load classes with.
 */
public interface ClassResolver {

    /**
     * Return the loader for classes named in the context of the given
     * class, within the given environment loader; both may be null.
     */
    public ClassLoader getClassLoader(Class context, ClassLoader env);
}
