package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.SQLBuffer;
import kodo.runtime.KodoPersistenceManager;

/**
 * A constant value, written as a bind parameter. Compared to a path, it
 * is converted to the path's datastore value, which may span several
 * columns.
 */
class Constant
    extends AbstractValue
    implements kodo.query.Constant {

    private Object _val;
    private final Object _ctype;
    private Class _type = null;
    private Object _sqlVal = null;

    /**
     * The value and constant type are kept as given; only calculateValue derives the value written
     * to SQL.
     */
    public Constant (Object val, Object ctype) {
        _val = val;
        _ctype = ctype;
    }

    public Object getConstantType () {
        return _ctype;
    }

    public Object getValue () {
        return _val;
    }

    public void setValue (Object val) {
        _val = val;
    }

    public Class getType () {
        // A type set by castTo wins over the value's class; a null value reports Object.
        if (_type != null)
            return _type;
        Object val = getValue ();
        return (val == null) ? Object.class : val.getClass ();
    }

    public void castTo (Class type) {
        _type = type;
    }

    public void calculateValue (KodoPersistenceManager kpm, Map params,
        JDBCValue other) {
        // Alone, the constant is written as is; compared to a path, it becomes that path's
        // datastore value, which may be an array with one element per column.
        _sqlVal = (other == null) ? getValue ()
            : other.getDataStoreValue (getValue (), kpm);
    }

    /**
     * Whether the datastore value is null.
     */
    public boolean isNull () {
        return _sqlVal == null;
    }

    public int length () {
        // An array fills one column per element; any other value, null included, fills one column.
        return (_sqlVal instanceof Object[]) ? ((Object[]) _sqlVal).length : 1;
    }

    public void appendTo (SQLBuffer buf, int index, KodoPersistenceManager kpm) {
        buf.appendValue ((_sqlVal instanceof Object[])
            ? ((Object[]) _sqlVal)[index] : _sqlVal);
    }

    public void clearParameters () {
        _sqlVal = null;
    }
}
