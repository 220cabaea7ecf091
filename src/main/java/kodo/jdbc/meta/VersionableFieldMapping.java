package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.sql.RowManager;
import kodo.runtime.KodoStateManager;

/**
 * A field mapping that can check its previous value when its row is
 * updated, for state image versioning.
 */
public interface VersionableFieldMapping
    extends FieldMapping {

    /**
     * Add to the update row of the instance the condition that the field
     * still has the given value.
     */
    public void where(KodoStateManager sm, RowManager rm, Object prevValue)
        throws SQLException;
}
