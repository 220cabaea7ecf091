package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoStateManager;
import kodo.runtime.StoreManager;

/**
 * Version indicator without columns: the version is the image of the
 * loaded values of the versionable fields, and updates require the row to
 * still hold those values.
 */
public class StateImageVersionIndicator
    extends VersionIndicator {

    /**
     * Mapping type name under which this indicator is registered and written.
     */
    public static final String TYPE = "state-image";

    public String getMappingType() {
        return TYPE;
    }

    /**
     * No columns to map, so mapping always succeeds.
     */
    public boolean map() {
        return true;
    }

    /**
     * Nothing to record, since this indicator has no columns or attributes.
     */
    public void toMappingInfo(MappingInfo info) {
    }

    /**
     * The image of the instance: a map of field index to value for the
     * loaded versionable fields that are not primary key fields.
     */
    private static Map getImage(KodoStateManager sm) {
        // Keys are boxed field indexes, so two images compare equal by index and value.
        Map image = new HashMap();
        FieldMapping[] fields = ((ClassMapping) sm.getMetaData()).
            getFieldMappings();
        BitSet loaded = sm.getLoaded();
        // Unloaded fields are left out, so an update never checks a field that was not read.
        for (int i = 0; i < fields.length; i++)
            if (fields[i] instanceof VersionableFieldMapping
                && loaded.get(i) && !fields[i].isPrimaryKey())
                image.put(new Integer(i), sm.fetch(i));
        return image;
    }

    public void postLoad(KodoStateManager sm, JDBCStoreManager store) {
        // The image taken just after load is what a later update must still find in the row.
        sm.setVersion(getImage(sm));
    }

    public void insert(KodoStateManager sm, RowManager rm) {
        // A new row has no prior values to check, so only the next version is set.
        sm.setNextVersion(getImage(sm));
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Map image = (Map) sm.getVersion();
        // With no stored image, the update is written without any value conditions.
        if (image != null) {
            ClassMapping mapping = (ClassMapping) sm.getMetaData();
            // Each old value becomes a WHERE condition, so the update matches no row if another
            // writer changed one of them.
            for (Iterator itr = image.entrySet().iterator(); itr.hasNext();) {
                Map.Entry entry = (Map.Entry) itr.next();
                ((VersionableFieldMapping) mapping.getFieldMapping
                    (((Integer) entry.getKey()).intValue())).where(sm, rm,
                    entry.getValue());
            }
        }
        // This must come after the conditions, which use the previous image and not the new
        // values.
        sm.setNextVersion(getImage(sm));
    }

    /**
     * Read the imaged values of the owner's table and take them as the
     * version; true if they are those in memory.
     */
    public boolean synchVersion(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        ClassMapping mapping = (ClassMapping) sm.getMetaData();
        Map image = (Map) sm.getVersion();
        // Without an image there is nothing to compare against, so the version is reported as not
        // current.
        if (image == null)
            return false;

        Select sel = new Select(store.getConfiguration());
        sel.wherePrimaryKey(sm.getObjectId(), mapping);
        Map db = new HashMap();
        for (Iterator itr = image.keySet().iterator(); itr.hasNext();) {
            FieldMapping fm = mapping.getFieldMapping(((Integer) itr.next()).
                intValue());
            // Only fields stored in this indicator's table are selected; the others keep their
            // in-memory values below and so always match.
            if (fm.getTable() == getTable())
                fm.select(sel, null, store, null, 0);
        }
        Result res = sel.execute(store, null);
        try {
            // A missing row means the version cannot be the same.
            if (!res.next())
                return false;
            for (Iterator itr = image.keySet().iterator(); itr.hasNext();) {
                Integer idx = (Integer) itr.next();
                FieldMapping fm = mapping.getFieldMapping(idx.intValue());
                db.put(idx, (fm.getTable() == getTable())
                    ? fm.loadProjection(store, null, res, null)
                    : image.get(idx));
            }
        } finally {
            // Closed in finally so the result is released even if loading a value fails.
            res.close();
        }
        // The database values become the version even when they differ, so the next update checks
        // against them.
        sm.setVersion(db);
        return compareVersion(db, image) == StoreManager.VERSION_SAME;
    }

    /**
     * 3 if the images are equal, else 4.
     */
    public int compareVersion(Object v1, Object v2) {
        // Two nulls are the same; null against any image is different.
        if (v1 == v2 || v1 != null && v1.equals(v2))
            return StoreManager.VERSION_SAME;
        return StoreManager.VERSION_DIFFERENT;
    }
}
