package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * A SQL function of one value, such as <code>SQRT(val)</code>.
 */
abstract class UnaryOp
    extends AbstractValue {

    private final JDBCValue _val;

    public UnaryOp (JDBCValue val) {
        _val = val;
    }

    /**
     * The type of the result for an operand of the given type.
     */
    protected abstract Class getType (Class c);

    /**
     * The name of the SQL function.
     */
    protected abstract String getOperator ();

    public Class getType () {
        // The result type depends on the operand's type.
        return getType (_val.getType ());
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        boolean crit) {
        // The operand is always initialized with crit false, whatever the caller passed.
        _val.initialize (kpm, sel, false);
    }

    public void calculateValue (KodoPersistenceManager kpm, Map params,
        JDBCValue other) {
        // The operand is given no value to compare against.
        _val.calculateValue (kpm, params, null);
    }

    public void appendTo (SQLBuffer buf, int index, KodoPersistenceManager kpm) {
        buf.append (getOperator ()).append ("(");
        // The operand is written with index 0, whatever index this op was given.
        _val.appendTo (buf, 0, kpm);
        buf.append (")");
    }

    public void clearParameters () {
        _val.clearParameters ();
    }

    public Joins getJoins () {
        return _val.getJoins ();
    }

    public boolean hasVariable (Variable var) {
        return _val.hasVariable (var);
    }
}
