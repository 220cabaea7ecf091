package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * The value of a {@link JDBCFilterListener} applied to a target and an
 * argument, either of which may be null.
 */
class Extension
    extends AbstractValue {

    private final JDBCFilterListener _listener;
    private final JDBCValue _target;
    private final JDBCValue _arg;
    private final ClassMapping _mapping;
    private Joins _joins = null;

    public Extension (JDBCFilterListener listener, JDBCValue target,
        JDBCValue arg, ClassMapping mapping) {
        _listener = listener;
        _target = target;
        _arg = arg;
        _mapping = mapping;
    }

    /**
     * The expression that this boolean value is true.
     */
    public JDBCExpression toExpression () {
        return new ExtensionExpression (_listener, _target, _arg, _mapping);
    }

    public Class getType () {
        // With no target the listener gets a null target type; with no argument, an empty type
        // array rather than null.
        return _listener.getType ((_target == null) ? null
            : _target.getType (), (_arg == null) ? new Class[0]
            : new Class[]{ _arg.getType () });
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        boolean crit) {
        // Neither side is initialized as a criterion; the listener decides how they are used.
        if (_target != null)
            _target.initialize (kpm, sel, false);
        if (_arg != null)
            _arg.initialize (kpm, sel, false);
        // The joins of both sides are combined so the listener's SQL may use columns of either.
        _joins = sel.and ((_target == null) ? null : _target.getJoins (),
            (_arg == null) ? null : _arg.getJoins ());
    }

    public void calculateValue (KodoPersistenceManager kpm, Map params,
        JDBCValue other) {
        // The sides get no other value, so each keeps its own value rather than being converted to
        // a path's datastore value.
        if (_target != null)
            _target.calculateValue (kpm, params, null);
        if (_arg != null)
            _arg.calculateValue (kpm, params, null);
    }

    public void appendTo (SQLBuffer buf, int index, KodoPersistenceManager kpm) {
        // The index is ignored; the listener writes the whole value in one call.
        _listener.where (buf, _target, _arg, _mapping, kpm);
    }

    public void clearParameters () {
        if (_target != null)
            _target.clearParameters ();
        if (_arg != null)
            _arg.clearParameters ();
    }

    public Joins getJoins () {
        return _joins;
    }

    public boolean hasVariable (Variable var) {
        return (_target != null && _target.hasVariable (var))
            || (_arg != null && _arg.hasVariable (var));
    }
}
