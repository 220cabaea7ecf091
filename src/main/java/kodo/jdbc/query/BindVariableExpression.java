package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * Binds a variable to the elements of a collection: joins the elements,
 * so that the rest of the filter holds for some element.
 */
class BindVariableExpression
    implements JDBCExpression {

    private final Variable _var;
    private Select _sel = null;

    public BindVariableExpression (Variable var) {
        _var = var;
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        Map contains) {
        // Initializing the variable as a criterion sets up the joins to the collection elements.
        _var.initialize (kpm, sel, true);
        _sel = sel;
    }

    public void appendTo (SQLBuffer buf, KodoPersistenceManager kpm,
        Map params, Joins contains) {
        // Always true; the binding is done entirely by the joins added next.
        buf.append ("1 = 1");
        // Needs _sel, so initialize must run before appendTo.
        _sel.addJoins (buf, _var.getJoins ());
    }

    public void appendOrdering (SQLBuffer[] bufs, boolean[] asc, int idx,
        KodoPersistenceManager kpm, Map params) {
    }

    public void clearParameters () {
    }

    public Joins getJoins () {
        return _var.getJoins ();
    }

    public boolean hasContainsExpression () {
        // Counts as a contains, so the joins apply to the whole filter.
        return true;
    }

    public boolean hasVariable (Variable var) {
        return _var.hasVariable (var);
    }
}
