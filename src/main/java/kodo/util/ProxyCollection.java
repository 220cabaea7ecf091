package kodo.util;

import java.util.Comparator;

/**
 * {@link kodo.util.Proxy} version of a {@link java.util.Collection}.
 */
public interface ProxyCollection
    extends Proxy
{
    /**
     * Return a new instance of the same type as this collection.
     *
     * @param elementType optional
     * @param comparator optional
     * @param orderedDependent the ordered dependent flag
     */
    public ProxyCollection newInstance(Class elementType, Comparator comparator,
        boolean orderedDependent);
}
