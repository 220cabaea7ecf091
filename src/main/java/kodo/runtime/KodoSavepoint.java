package kodo.runtime;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named savepoint: the state of the transactional instances when it was
 * set. Subclasses may also keep a savepoint in the data store.
 */
public class KodoSavepoint {

    /**
     * _images maps each saved state manager to its image, in save order. It is null before save
     * and after release.
     */
    private final KodoPersistenceManager _pm;
    private final String _name;
    private Map _images = null;

    public KodoSavepoint (KodoPersistenceManager pm, String name) {
        _pm = pm;
        _name = name;
    }

    public KodoPersistenceManager getPersistenceManager () {
        return _pm;
    }

    public String getName () {
        return _name;
    }

    /**
     * Save the state of the given state managers.
     */
    public void save (Collection states) {
        // A new map on each call, so saving again replaces the earlier images rather than merging
        // with them.
        _images = new LinkedHashMap ();
        for (Iterator itr = states.iterator (); itr.hasNext ();) {
            // Every element must be a StateManagerImpl; any other type throws ClassCastException.
            StateManagerImpl sm = (StateManagerImpl) itr.next ();
            _images.put (sm, sm.getSavepointImage ());
        }
    }

    /**
     * Return the saved state managers to their saved state, returning them.
     *
     * @param previous the savepoints set after this one, being dropped
     */
    public Collection rollback (Collection previous) {
        // Must follow save and come before release, since _images is null otherwise.
        for (Iterator itr = _images.entrySet ().iterator (); itr.hasNext ();) {
            Map.Entry entry = (Map.Entry) itr.next ();
            ((StateManagerImpl) entry.getKey ()).setSavepointImage
                ((Object[]) entry.getValue ());
        }
        // The caller uses these state managers to tell which transactional instances existed when
        // the savepoint was set.
        return _images.keySet ();
    }

    /**
     * Free the saved state.
     *
     * @param user whether the user released the savepoint, rather than the
     * end of the transaction
     */
    public void release (boolean user) {
        _images = null;
    }
}
