package kodo.datacache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import kodo.runtime.PCData;
import kodo.util.CacheMap;

import serp.util.ReferenceCollection;

/**
 * A cache map that stores {@link PCData} instances by class. This allows
 * one to perform bulk operations such as deleting all instances of a
 * class from the map.
 */
public class ClassRefCacheMap extends CacheMap {

    /**
     * Index from each PCData type to a ReferenceCollection of the cache keys holding that type, so
     * removeAll(Class) reaches those keys without scanning the whole map.
     */
    protected final HashMap _refsByClass = new HashMap();

    public ClassRefCacheMap() {
    }
    
    public ClassRefCacheMap(int size) {
   	    super(size);
    }
        
    /**
     * Handle callback that entry was removed. (E.g., remove from or
     * update class reference cache.)
     */
    protected void entryRemoved(Object key, Object value) {
        removeClassRef(key, value);
    }
    
    /**
     * Handle callback that entry with weak ref has been added.
     * (E.g., add to class reference cache using weak reference.)
     */
    protected void entryWeakRefAdded(Object key, Object value) {
   	    addClassRefWeak(key, value);
    }
        
    /**
     * Handle callback that entry with hard ref has been added.
     * (E.g., add to class reference cache using hard reference.)
     */
    protected void entryHardRefAdded(Object key, Object value) {
        addClassRefHard(key, value);
    }
    
    public synchronized void clear() {
   	    _refsByClass.clear();
        super.clear();
    }
    
    /**
     * Removes all instances of the specified class from the cache.
     */
    public synchronized void removeAll(Class cls) {
   	    // The index is also locked here because the add and remove helpers lock only _refsByClass,
   	    // not this map.
   	    synchronized (_refsByClass) {
            ReferenceCollection refsForClass = (ReferenceCollection) 
                _refsByClass.get(cls);
            if (refsForClass == null) return;
            
            
            // Each key leaves the class collection through the iterator before remove(oidKey)
            // runs, so the collection no longer holds it when the map drops the entry.
            for (Iterator itr = refsForClass.iterator(); itr.hasNext();) {
                Object oidKey = itr.next();
                itr.remove();
                // Null entries in the collection are skipped; there is no key to remove for them.
                if (oidKey != null) {
                    remove(oidKey);
                }
            }   	            	
            
            // The now empty collection is dropped so the next add for this class starts a fresh
            // one.
            _refsByClass.remove(cls);
        } 	    	        
    }
    
    /**
     * Add class ref using hard ref.
     */
    private void addClassRefHard(Object keyOID, Object value) {
    	// Any existing entry for the key is removed first, so a key whose reference kind changes
    	// is held once, with the new kind.
    	removeClassRef(keyOID, value);        
    	addClassRef(keyOID, value, 0);
    }
    
    /**
     * Add class ref using weak ref.
     */
    private void addClassRefWeak(Object keyOID, Object value) {
	    removeClassRef(keyOID, value);
	    addClassRef(keyOID, value, 2);
    }
     
    /**
     * Add class ref using specified ref type.
     */
    private void addClassRef(Object keyOID, Object value, int refType) {
   	    Class pcClass = ((PCData) value).getType();
        synchronized (_refsByClass) {
            ReferenceCollection refsForClass = (ReferenceCollection) _refsByClass.get(pcClass);
            if (refsForClass == null) {
               	// Collections are created lazily, on the first key seen for a class.
               	refsForClass = new ReferenceCollection(0, new HashSet());
                _refsByClass.put(pcClass, refsForClass);
            }
            refsForClass.add(keyOID, refType);
        }   	    	    	    
    }
    
    /**
     * Remove class ref from refs by class collection.
     */
    private void removeClassRef(Object key, Object value) {
        // Without a value there is no type to look up, so nothing is removed.
        if (value == null) {
      	    return;
      	} 	        
   	    Class pcClass = ((PCData) value).getType();
   	    synchronized (_refsByClass) {
            ReferenceCollection refsForClass = (ReferenceCollection) 
                _refsByClass.get(pcClass);
            if (refsForClass != null) {
                refsForClass.remove(key);
            }
        }     	        
    }

}
