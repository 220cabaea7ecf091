package kodo.util;

import java.util.Comparator;

/**
 * {@link Proxy} version of a {@link java.util.Map}.
 */
public interface ProxyMap
    extends Proxy
{
    /**
     * Return a new instance of the same type as this map.
     *
     * @param keyType optional
     * @param valueType optional
     * @param compare optional
     * @param trackChanges whether to track changes
     */
    public ProxyMap newInstance(Class keyType, Class valueType,
        Comparator compare, boolean trackChanges);
}
