package kodo.jdbc.meta;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;

/**
 * Specialization of ColumnClassIndicator that creates class
 * indicator conditions by selecting a column and using the SQL <code>IN</code>
 * clause with the class indicator values of all applicable mappings.
 * 
 */
public abstract class InValueClassIndicator extends ColumnClassIndicator {

    public SQLBuffer getClassConditions(JDBCStoreManager store, Select sel,
        Joins joins, ClassMapping base, boolean subs) {
        // Asking for a root class together with its subclasses needs no condition; null means
        // every row matches.
        if (base.getNonVirtualPCSuperclassMapping() == null && subs)
            return null;

        // need to know the actual subclasses to include if not querying
        // on exact class
        ClassMapping[] subMappings = base.getPCSubclassMappings();
        // A class with no mapped superclass and no subclasses is the only type stored, so no
        // condition is needed.
        if (subMappings.length == 0 && base.getPCSuperclass() == null)
            return null;

        SQLBuffer buf = new SQLBuffer(getDBDictionary());
        buf.append(sel.getColumnAlias(getColumn(), joins));
        // Gives "alias = value" for an exact or leaf class, otherwise "alias IN (base, sub1, sub2,
        // ...)" over each subclass mapping.
        if (!subs || subMappings.length == 0)
            buf.append(" = ").appendValue(getClassIndicator(base), getColumn());
        else {
            buf.append(" IN (");
            buf.appendValue(getClassIndicator(base), getColumn());
            for (int i = 0; i < subMappings.length; i++)
                buf.append(", ").appendValue(getClassIndicator(subMappings[i]),
                    getColumn());
            buf.append(")");
        }
        return buf;
    }
}
