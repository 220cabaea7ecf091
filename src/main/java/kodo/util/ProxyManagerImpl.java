package kodo.util;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import kodo.conf.JDOConfiguration;
import kodo.profile.proxies.ProfilingProxyArrayList;
import kodo.profile.proxies.ProfilingProxyHashMap;
import kodo.profile.proxies.ProfilingProxyHashSet;
import kodo.profile.proxies.ProfilingProxyHashtable;
import kodo.profile.proxies.ProfilingProxyLinkedList;
import kodo.profile.proxies.ProfilingProxyTreeMap;
import kodo.profile.proxies.ProfilingProxyTreeSet;
import kodo.profile.proxies.ProfilingProxyVector;

/**
 * Default {@link ProxyManager}: proxies for the standard collection, map
 * and date types; an interface type gets the proxy of its usual
 * implementation. Proxies track their changes; they are the profiling
 * proxies when the configuration has a profiling agent.
 */
public class ProxyManagerImpl
    implements ProxyManager, Configurable
{
    /**
     * Maps a declared type to a prototype proxy, used only to make new instances.
     */
    private final Map _protos = new HashMap();

    public ProxyManagerImpl() {
        putProtos(new ProxyArrayList(), new ProxyLinkedList(),
            new ProxyVector(), new ProxyHashSet(), new ProxyTreeSet(),
            new ProxyHashMap(), new ProxyHashtable(), new ProxyTreeMap());
    }

    /**
     * Hand out the profiling proxies when the configuration profiles.
     */
    public void setConfiguration(Configuration conf) {
        // The cast requires a JDOConfiguration. With an agent every entry is replaced by its
        // profiling version; otherwise the constructor's defaults stay.
        if (((JDOConfiguration) conf).getProfilingAgentInstance() != null)
            putProtos(new ProfilingProxyArrayList(),
                new ProfilingProxyLinkedList(), new ProfilingProxyVector(),
                new ProfilingProxyHashSet(), new ProfilingProxyTreeSet(),
                new ProfilingProxyHashMap(), new ProfilingProxyHashtable(),
                new ProfilingProxyTreeMap());
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    /**
     * Interfaces get their usual implementation: Collection and List the list, Set the hash set,
     * SortedSet the tree set, Map the hash map, SortedMap the tree map. Lookup is by exact class,
     * so unlisted subclasses get no proxy.
     */
    private void putProtos(ProxyCollection list, ProxyCollection linked,
        ProxyCollection vector, ProxyCollection set, ProxyCollection sorted,
        ProxyMap map, ProxyMap table, ProxyMap sortedMap) {
        _protos.put(Collection.class, list);
        _protos.put(List.class, list);
        _protos.put(ArrayList.class, list);
        _protos.put(LinkedList.class, linked);
        _protos.put(Vector.class, vector);
        _protos.put(Set.class, set);
        _protos.put(HashSet.class, set);
        _protos.put(SortedSet.class, sorted);
        _protos.put(TreeSet.class, sorted);
        _protos.put(Map.class, map);
        _protos.put(HashMap.class, map);
        _protos.put(Hashtable.class, table);
        _protos.put(SortedMap.class, sortedMap);
        _protos.put(TreeMap.class, sortedMap);
    }

    public ProxyCollection newCollectionProxy(Class type, Class elementType,
        Comparator compare) {
        Object proto = _protos.get(type);
        // Also rejects an unknown type (null) and a type whose prototype is a map.
        if (!(proto instanceof ProxyCollection))
            return null;
        // Proxies from this manager always track changes.
        return ((ProxyCollection) proto).newInstance(elementType, compare,
            true);
    }

    public ProxyMap newMapProxy(Class type, Class keyType, Class valueType,
        Comparator compare) {
        Object proto = _protos.get(type);
        if (!(proto instanceof ProxyMap))
            return null;
        return ((ProxyMap) proto).newInstance(keyType, valueType, compare,
            true);
    }

    public Proxy newDateProxy(Class type) {
        // Exact class match only; subclasses of these date types get null.
        if (type == Date.class)
            return new ProxyDate();
        if (type == java.sql.Date.class)
            return new ProxySQLDate();
        if (type == java.sql.Time.class)
            return new ProxyTime();
        if (type == java.sql.Timestamp.class)
            return new ProxyTimestamp();
        return null;
    }

    public Proxy newCustomProxy(Object orig) {
        if (orig instanceof Collection) {
            // Passes the original's comparator so the proxy keeps its ordering; lookup uses the
            // runtime class, so e.g. a LinkedHashSet gets null.
            Comparator compare = (orig instanceof SortedSet)
                ? ((SortedSet) orig).comparator() : null;
            ProxyCollection proxy = newCollectionProxy(orig.getClass(),
                null, compare);
            // Contents go in through the proxy's own addAll, so each element is type-checked and
            // reported as added.
            if (proxy != null)
                ((Collection) proxy).addAll((Collection) orig);
            return proxy;
        }
        if (orig instanceof Map) {
            Comparator compare = (orig instanceof SortedMap)
                ? ((SortedMap) orig).comparator() : null;
            ProxyMap proxy = newMapProxy(orig.getClass(), null, null,
                compare);
            if (proxy != null)
                ((Map) proxy).putAll((Map) orig);
            return proxy;
        }
        if (orig instanceof Date) {
            Proxy proxy = newDateProxy(orig.getClass());
            if (proxy != null)
                ((Date) proxy).setTime(((Date) orig).getTime());
            // Must follow setTime, which resets the fractional second from the milliseconds; the
            // cast holds because only an exact Timestamp yields ProxyTimestamp.
            if (proxy instanceof java.sql.Timestamp)
                ((java.sql.Timestamp) proxy).setNanos
                    (((java.sql.Timestamp) orig).getNanos());
            return proxy;
        }
        return null;
    }

    public Collection copyCollection(Collection orig) {
        if (orig == null)
            return null;
        // A proxy copies itself into its plain type, without owner or tracker.
        if (orig instanceof Proxy)
            return (Collection) ((Proxy) orig).copy(orig);
        // Any SortedSet becomes a TreeSet with the same comparator, which the reflective path
        // below would lose.
        if (orig instanceof SortedSet)
            return new TreeSet((SortedSet) orig);
        // Needs an accessible no-argument constructor; any failure, including in addAll, gives
        // null.
        try {
            Collection copy = (Collection) orig.getClass().newInstance();
            copy.addAll(orig);
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    public Map copyMap(Map orig) {
        if (orig == null)
            return null;
        if (orig instanceof Proxy)
            return (Map) ((Proxy) orig).copy(orig);
        // Any SortedMap becomes a TreeMap with the same comparator.
        if (orig instanceof SortedMap)
            return new TreeMap((SortedMap) orig);
        // Needs an accessible no-argument constructor; any failure, including in putAll, gives
        // null.
        try {
            Map copy = (Map) orig.getClass().newInstance();
            copy.putAll(orig);
            return copy;
        } catch (Exception e) {
            return null;
        }
    }
}
