package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.meta.ClassIndicator;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Whether a path holds an instance of a class, by the class conditions of
 * that class's mapping.
 */
class InstanceofExpression
    implements JDBCExpression {

    private final JDBCValue _val;
    private final Class _cls;
    private Select _sel = null;

    public InstanceofExpression (JDBCValue val, Class cls) {
        _val = val;
        _cls = cls;
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        Map contains) {
        _val.initialize (kpm, sel, true);
        // A path ending at a relation is followed to the related object, so the class conditions
        // test that object's row rather than the field's columns.
        if (_val instanceof SQLPath)
            ((SQLPath) _val).joinRelation ();
        // Kept for appendTo, which needs the select to build the class conditions and add joins.
        _sel = sel;
    }

    public void appendTo (SQLBuffer buf, KodoPersistenceManager kpm,
        Map params, Joins contains) {
        ClassMapping mapping = (ClassMapping) kpm.getConfiguration ().
            getMetaDataRepository ().getMetaData (_cls, _cls.getClassLoader (),
            false);
        ClassIndicator ind = (mapping == null) ? null
            : mapping.getClassIndicator ();
        SQLBuffer cond = (ind == null) ? null : ind.getClassConditions
            ((JDBCStoreManager) kpm.getStoreManager (true), _sel,
            _val.getJoins (), mapping, true);
        // Without class conditions the answer is fixed. It is "1 = 1" when a mapping exists and
        // the path's type is the class or a subtype. Otherwise, with no mapping or an unrelated
        // type, it is "1 <> 1".
        if (cond != null)
            buf.append (cond);
        else if (mapping != null && _cls.isAssignableFrom (_val.getType ()))
            buf.append ("1 = 1");
        else
            buf.append ("1 <> 1");
        // The path's joins go into the select after the condition is written, whichever branch
        // wrote it.
        _sel.addJoins (buf, _val.getJoins ());
    }

    public void appendOrdering (SQLBuffer[] bufs, boolean[] asc, int idx,
        KodoPersistenceManager kpm, Map params) {
    }

    public void clearParameters () {
    }

    public Joins getJoins () {
        return _val.getJoins ();
    }

    public boolean hasContainsExpression () {
        return false;
    }

    public boolean hasVariable (Variable var) {
        return _val.hasVariable (var);
    }
}
