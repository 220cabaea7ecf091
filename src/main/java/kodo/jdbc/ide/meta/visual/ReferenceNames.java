package kodo.jdbc.ide.meta.visual;

import org.apache.commons.lang.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Encapsulation of References. Objects like classes, fields, and tables
 * which can have duplicate names store them in a ReferenceNames collection,
 * and the ReferenceNames collection is responsible for tracking how many
 * instances of references there are. This interface can be used to list the
 * names which have references tracked, find all elements corresponding
 * to a given name, rename that name for those objects, or remove those
 * objects (reducing the name count accordingly).
 */
public class ReferenceNames {
    /**
     * Name to Reference, sorted so getNames returns names in natural string order. TreeMap rejects
     * null keys, so reference with a null name throws NullPointerException.
     */
    private Map _refs = new TreeMap();

    /**
     * Return the names currently tracked.
     */
    public String[] getNames() {
        return (String[]) _refs.keySet().
            toArray(new String[_refs.size()]);
    }

    public void clear() {
        // Each Reference is emptied first, so objects still holding one see a count of zero.
        for (Iterator i = _refs.values().iterator(); i.hasNext(); )
            ((Reference) i.next()).clear();
        _refs.clear();
    }

    public Reference getReference(String name) {
        if (name == null)
            return null;
        return (Reference) _refs.get(name);
    }

    /**
     * Add a reference to the given object to the named key.
     */
    public Reference reference(Object referant, String name) {
        Reference ref = (Reference) _refs.get(name);
        // Referants using the same name share one Reference. Adding the same referant twice counts
        // it twice.
        if (ref == null) {
            ref = newReference(name);
            _refs.put(name, ref);
        }
        ref.addReference(referant);

        return ref;
    }

    /**
     * Remove references to the given object.
     */
    public void dereference(Object referant) {
        // This loops over a copy of the names, because removing a name's last referant removes its
        // entry from _refs during the loop.
        String[] names = getNames();
        for (int i = 0; i < names.length; i++)
            getReference(names[i]).removeReference(referant);
    }

    public Reference changeReferenceName(Object referant, String oldName,
        String newName) {
        // oldName must be tracked; a null ref throws NullPointerException at isOnly.
        Reference ref = (Reference) _refs.get(oldName);
        Reference newRef = (Reference) _refs.get(newName);
        // If referant is the sole user and newName is free, the Reference itself is renamed and
        // re-keyed, so every holder keeps a valid, renamed object.
        if (ref.isOnly(referant)) {
            if (newRef == null) {
                _refs.remove(oldName);
                ref.setNameImpl(newName);

                _refs.put(newName, ref);
                newRef = ref;
            } else if (newRef != ref) {
                newRef.addReference(referant);
            }
        } else {
            if (newRef == null)
                newRef = reference(referant, newName);
            else if (newRef != ref)
                newRef.addReference(referant);
        }
        notifyChanged(referant, ref, newRef);
        // Skipped when the Reference was renamed in place. Otherwise, removing the last referant
        // drops oldName entirely.
        if (ref != newRef)
            ref.removeReference(referant);
        return newRef;
    }

    /**
     * Notification in case a reference is completely changed, thus affecting
     * all objects referencing the old value.
     */
    protected void notifyChanged(Object referant, Reference oldRef,
        Reference newRef) {
    }

    /**
     * Notification in case a reference is removed (because the last referant
     * is removed).
     */
    protected void notifyRemoved(Reference reference) {
    }

    /**
     * Explicit removal of a reference.
     */
    public void removeReference(Reference ref) {
        // Removal is by name, so notifyRemoved fires only if that name was still tracked.
        ref = (Reference) _refs.remove(ref.getName());
        if (ref != null)
            notifyRemoved(ref);
    }

    /**
     * Create a new reference for the given key.
     */
    protected Reference newReference(String name) {
        return new Reference(this, name);
    }

    public static class Reference implements Comparable {
        private Collection _refs = new ArrayList();
        private String _name;
        private ReferenceNames _owner;

        public Reference(ReferenceNames owner, String name) {
            _name = name;
            _owner = owner;
        }

        /**
         * The rename goes through the owner so the map key stays in step with the name.
         */
        public Reference setName(Object referant, String name) {
            // IMPORTANT! notify owner of name change as a reference
            // with some special treatment
            return _owner.changeReferenceName(referant, _name, name);
        }

        private void setNameImpl(String newName) {
            _name = newName;
        }

        public String getName() {
            return _name;
        }

        public int getRefCount() {
            return _refs.size();
        }

        public void addReference(Object o) {
            _refs.add(o);
        }

        public void removeReference(Object o) {
            // Removes one occurrence. Losing the last one removes this name from the owner.
            _refs.remove(o);
            // if we've lost our last referrant, we're toast
            if (_refs.size() == 0)
                _owner.removeReference(this);
        }

        public boolean references(Object o) {
            if (o == null)
                return false;
            return _refs.contains(o);
        }

        /**
         * True only when the list is non-empty and every entry equals referant, so repeats of the
         * same referant still count as only.
         */
        public boolean isOnly(Object referant) {
            if (referant == null)
                return false;
            for (Iterator i = _refs.iterator(); i.hasNext(); )
                if (!ObjectUtils.equals(i.next(), referant))
                    return false;
            return _refs.size() > 0;
        }

        public void clear() {
            _refs.clear();
        }

        /**
         * Equality and ordering use the name alone; comparing with a non-Reference throws
         * ClassCastException.
         */
        public boolean equals(Object o) {
            return _name.equals(((Reference) o).getName());
        }

        public int compareTo(Object o) {
            return _name.compareTo(((Reference) o).getName());
        }

        public String toString() {
            return super.toString() + "[name=" + getName() + "]";
        }
    }
}
