/*
 * Adapts a JDBCFilterListener into a filter expression over an optional target value and an
 * optional argument. initialize prepares each present operand against the select and merges their
 * joins. appendTo then reserves parameter values, lets the listener write the condition SQL, and
 * adds the merged joins to the buffer. appendTo relies on the select and joins that only
 * initialize stores, so initialize must run first.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * An expression whose SQL is written by a {@link JDBCFilterListener}.
 */
class ExtensionExpression
    implements JDBCExpression {

    private final JDBCFilterListener _listener;
    private final JDBCValue _target;
    private final JDBCValue _arg;
    private final ClassMapping _type;
    private Select _select = null;
    private Joins _joins = null;

    public ExtensionExpression(JDBCFilterListener listener, JDBCValue target,
        JDBCValue arg, ClassMapping type) {
        _listener = listener;
        _target = target;
        _arg = arg;
        _type = type;
    }

    public void initialize(KodoPersistenceManager kpm, Select sel,
        Map contains) {
        Joins tjoins = null;
        Joins ajoins = null;
        // Operands are initialized with crit false, and a path operand also joins its relation so
        // that the joins gathered next include it.
        if (_target != null) {
            _target.initialize(kpm, sel, false);
            if (_target instanceof SQLPath)
                ((SQLPath) _target).joinRelation();
            tjoins = _target.getJoins();
        }
        if (_arg != null) {
            _arg.initialize(kpm, sel, false);
            if (_arg instanceof SQLPath)
                ((SQLPath) _arg).joinRelation();
            ajoins = _arg.getJoins();
        }
        _select = sel;
        // Either joins value is null when its operand is absent; the merged result is what
        // getJoins returns and what appendTo adds.
        _joins = sel.and(tjoins, ajoins);
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager kpm, Map params,
        Joins contains) {
        if (_target != null)
            _target.calculateValue(kpm, params, null);
        if (_arg != null)
            _arg.calculateValue(kpm, params, null);

        // The listener gets the raw operands and the candidate mapping, so target or arg may be
        // null here.
        _listener.where(buf, _target, _arg, _type, kpm);
        _select.addJoins(buf, _joins);
    }

    /**
     * Contributes no ordering: the buffers and direction flags are left untouched.
     */
    public void appendOrdering(SQLBuffer[] buf, boolean[] asc, int idx,
        KodoPersistenceManager kpm, Map params) {
    }

    public void clearParameters() {
        if (_target != null)
            _target.clearParameters();
        if (_arg != null)
            _arg.clearParameters();
    }

    public Joins getJoins() {
        return _joins;
    }

    public boolean hasContainsExpression() {
        return false;
    }

    public boolean hasVariable(Variable var) {
        return (_target != null && _target.hasVariable(var))
            || (_arg != null && _arg.hasVariable(var));
    }
}
