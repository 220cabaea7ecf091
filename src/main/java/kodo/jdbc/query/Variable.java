package kodo.jdbc.query;

import java.sql.SQLException;

import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * A query variable, bound to the elements (or keys) of a collection or
 * map path. Its tables are joined under its own name, so each variable
 * ranges over its elements independently.
 */
class Variable
    extends AbstractValue {

    private static final Localizer _loc = Localizer.forPackage
        (Variable.class);

    private final String _name;
    private Class _type;
    private final SQLPath _path;
    private SQLPath _coll = null;
    private boolean _key = false;

    public Variable (String name, Class type) {
        _name = name;
        _type = type;
        // The path starts at this variable, so selecting, loading and SQL writing all go through
        // it.
        _path = new SQLPath (null, this);
    }

    public Class getType () {
        return _type;
    }

    /**
     * Changes the type that getType reports from here on.
     */
    public void castTo (Class type) {
        _type = type;
    }

    public boolean isVariable () {
        return true;
    }

    /**
     * Range over the elements, or the keys if <code>key</code>, of the
     * given path.
     */
    public void bind (SQLPath coll, boolean key) {
        _coll = coll;
        _key = key;
    }

    /**
     * New joins from the candidate to the element of this variable.
     */
    Joins newJoins (Select sel) {
        // bind must run before joins are made. An unbound variable fails here with a UserException
        // naming it.
        if (_coll == null)
            throw new UserException (_loc.get ("unbound-var", _name));
        FieldMapping fm = _coll.getFieldMapping ();
        // Joins made under the variable's name are kept apart from the candidate's joins to the
        // same tables.
        Joins joins = _coll.newJoins (sel, false).setVariable (_name);
        // Join to the key side or the element side of the bound field, as bind chose.
        joins = (_key) ? fm.joinKey (joins) : fm.join (joins);
        // Only when the element has metadata does the join go on to the related table.
        if (getMetaData () != null)
            joins = (_key) ? fm.joinKeyRelation (joins)
                : fm.joinRelation (joins);
        return joins;
    }

    /**
     * The columns holding the element, if it is not a persistent object.
     */
    Column[] getElementColumns () {
        // Like newJoins, this needs bind to have run first.
        FieldMapping fm = _coll.getFieldMapping ();
        return (_key) ? fm.getKeyColumns () : fm.getColumns ();
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        boolean crit) {
        _path.initialize (kpm, sel, crit);
    }

    public int length () {
        return _path.length ();
    }

    public void appendTo (SQLBuffer buf, int index, KodoPersistenceManager kpm) {
        _path.appendTo (buf, index, kpm);
    }

    public void appendIsNull (SQLBuffer buf, KodoPersistenceManager kpm) {
        _path.appendIsNull (buf, kpm);
    }

    public void appendIsNotNull (SQLBuffer buf, KodoPersistenceManager kpm) {
        _path.appendIsNotNull (buf, kpm);
    }

    public Joins getJoins () {
        return _path.getJoins ();
    }

    public Object getDataStoreValue (Object val, KodoPersistenceManager kpm) {
        return _path.getDataStoreValue (val, kpm);
    }

    public void select (Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
        _path.select (sel, store, fetch);
    }

    public Object load (Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        return _path.load (res, store, fetch);
    }

    public boolean hasVariable (Variable var) {
        // True for this variable, or for any variable that the bound collection path depends on.
        return var == this || (_coll != null && _coll.hasVariable (var));
    }
}
