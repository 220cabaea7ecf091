package kodo.jdbc.query;

import java.util.Map;

import kodo.runtime.KodoPersistenceManager;

/**
 * A query parameter: a constant whose value is taken by its position from
 * the parameter values when the SQL is written.
 */
class Parameter
    extends Constant {

    private final Integer _index;
    private Class _type;
    private Object _param = null;

    public Parameter (int index, Class type) {
        // The value is null and the constant type unknown until calculateValue reads the
        // parameter.
        super (null, kodo.query.Constant.TYPE_UNKNOWN);
        _index = new Integer (index);
        _type = type;
    }

    public Object getValue () {
        return _param;
    }

    public Class getType () {
        return _type;
    }

    public void castTo (Class type) {
        _type = type;
    }

    public void calculateValue (KodoPersistenceManager kpm, Map params,
        JDBCValue other) {
        // A missing position gives a null value, as Map.get does. The value is then converted like
        // any constant.
        _param = params.get (_index);
        super.calculateValue (kpm, params, other);
    }

    public void clearParameters () {
        // Both values are cleared so nothing from one execution is kept into the next.
        _param = null;
        super.clearParameters ();
    }
}
