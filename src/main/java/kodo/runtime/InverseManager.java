package kodo.runtime;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import kodo.meta.FieldMetaData;

/**
 * Keeps both sides of bidirectional relations in line: when a relation
 * field of an instance being flushed refers to an instance, the inverse
 * field of that instance is set to (or made to contain) the first one.
 */
public class InverseManager {

    /**
     * Correct the inverses of the given relation field value.
     */
    public void correctRelations (KodoStateManager sm, FieldMetaData fmd,
        Object value) {
        // A null value or a deleted owner leaves nothing to correct.
        if (value == null || sm.isDeleted ())
            return;
        FieldMetaData[] inverses = fmd.getInverseMetaDatas ();
        if (inverses.length == 0)
            return;

        Collection related;
        // For a map, the values are the related instances, not the keys.
        if (value instanceof Map)
            related = ((Map) value).values ();
        else if (value instanceof Collection)
            related = (Collection) value;
        else
            related = Collections.singleton (value);

        KodoPersistenceManager pm = sm.getPersistenceManager ();
        Object owner = sm.getPersistenceCapable ();
        for (Iterator itr = related.iterator (); itr.hasNext ();) {
            KodoStateManager rel = pm.getStateManager (itr.next ());
            // Unmanaged or deleted related instances are skipped.
            if (rel == null || rel.isDeleted ())
                continue;
            for (int i = 0; i < inverses.length; i++)
                correct (rel, inverses[i].getIndex (), owner);
        }
    }

    /**
     * Make the given field of the related instance refer to the owner.
     */
    private static void correct (KodoStateManager rel, int field,
        Object owner) {
        Object cur = rel.fetchField (field, true);
        int code = rel.getMetaData ().getField (field).getDeclaredTypeCode ();
        // The first code branch treats the field as a collection: the owner is added at most once.
        // For the other two codes, the field is set to the owner unless it already refers to it.
        if (code == 12) {
            Collection coll = (Collection) cur;
            if (coll == null) {
                // A null collection is replaced by a new proxy that already holds the owner. The
                // old null value is passed along as the previous value.
                coll = (Collection) rel.newProxy (field);
                coll.add (owner);
                rel.setObjectField (rel.getPersistenceCapable (), field, cur,
                    coll);
            } else if (!coll.contains (owner))
                coll.add (owner);
        } else if ((code == 15 || code == 27) && cur != owner)
            rel.setObjectField (rel.getPersistenceCapable (), field, cur,
                owner);
    }
}
