package kodo.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

/**
 * Makes the proxies for the second class fields of persistent instances,
 * and unproxied copies of such values.
 */
public interface ProxyManager {

    /**
     * Return a new, unowned proxy for a collection field of the given
     * declared type, or null if the type has no proxy.
     *
     * @param elementType the element type, or null for any
     * @param compare the ordering of a sorted collection, or null
     */
    public ProxyCollection newCollectionProxy(Class type, Class elementType,
        Comparator compare);

    /**
     * Return a new, unowned proxy for a map field of the given declared
     * type, or null if the type has no proxy.
     */
    public ProxyMap newMapProxy(Class type, Class keyType, Class valueType,
        Comparator compare);

    /**
     * Return a new, unowned proxy for a date field of the given declared
     * type, or null if the type has no proxy.
     */
    public Proxy newDateProxy(Class type);

    /**
     * Return a new, unowned proxy holding the contents of the given value
     * of a field of custom (undeclared) type, or null if its type has no
     * proxy.
     */
    public Proxy newCustomProxy(Object orig);

    /**
     * Return an unproxied copy of the given collection, or null if it
     * cannot be copied.
     */
    public Collection copyCollection(Collection orig);

    /**
     * Return an unproxied copy of the given map, or null if it cannot be
     * copied.
     */
    public Map copyMap(Map orig);
}
