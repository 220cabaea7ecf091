package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.query.Path;
import kodo.runtime.KodoPersistenceManager;

/**
 * A path of fields from the candidate or from a variable. Relations along
 * the way are joined; the path stands for the columns of its last field,
 * or for the primary key of the object it ends at.
 */
class SQLPath
    extends AbstractValue
    implements Path {

    private final ClassMapping _candidate;
    private final Variable _var;
    private final List _fields = new ArrayList ();
    private Class _type = null;
    private Select _sel = null;
    private Joins _owner = null;
    private Joins _joins = null;
    private boolean _relation = false;

    /**
     * A path from the candidate of the given mapping, or from the given
     * variable.
     */
    public SQLPath (ClassMapping candidate, Variable var) {
        _candidate = candidate;
        _var = var;
        setMetaData ((var == null) ? candidate : var.getMetaData ());
    }

    public void get (FieldMetaData field) {
        // A field given only as metadata is looked up in the mapping this path starts at.
        if (!(field instanceof FieldMapping))
            field = ((ClassMapping) getMetaData ()).getFieldMapping (field);
        _fields.add (field);
    }

    /**
     * The last field of this path, or null if it has none.
     */
    public FieldMapping getFieldMapping () {
        return (_fields.isEmpty ()) ? null
            : (FieldMapping) _fields.get (_fields.size () - 1);
    }

    public Class getType () {
        if (_type != null)
            return _type;
        if (!_fields.isEmpty ())
            return getFieldMapping ().getType ();
        // A path with no fields is its root: the candidate's type or the variable's type.
        return (_var == null) ? _candidate.getDescribedType ()
            : _var.getType ();
    }

    public void castTo (Class type) {
        _type = type;
    }

    /**
     * New joins from the root through the relations of all but the last
     * field, and into the table of the last field if <code>last</code>.
     */
    Joins newJoins (Select sel, boolean last) {
        // A path from a variable starts from the variable's joins instead of fresh ones.
        Joins joins = (_var == null) ? sel.newJoins () : _var.newJoins (sel);
        // Every field but the last is joined and then followed through its relation. For a.b.c, a
        // and b are followed, and c's table is joined only when last is true.
        for (int i = 0; i < _fields.size () - 1; i++) {
            FieldMapping fm = (FieldMapping) _fields.get (i);
            joins = fm.joinRelation (fm.join (joins));
        }
        if (last && !_fields.isEmpty ())
            joins = getFieldMapping ().join (joins);
        return joins;
    }

    public void initialize (KodoPersistenceManager kpm, Select sel,
        boolean crit) {
        _sel = sel;
        // The owner joins stop before the last field's table; _joins also enters it.
        _owner = newJoins (sel, false);
        _joins = newJoins (sel, true);
        // Reset so that joinRelation follows the relation again after a new initialize.
        _relation = false;
    }

    /**
     * Go on to the object the last field relates to.
     */
    public void joinRelation () {
        FieldMapping fm = getFieldMapping ();
        // Follows the relation at most once, and does nothing for a path with no fields.
        if (fm != null && !_relation) {
            _joins = fm.joinRelation (_joins);
            _relation = true;
        }
    }

    /**
     * The joins to the owner of the last field; the joins of the field
     * itself are made where its columns are used, so that tests of null or
     * empty fields keep rows without related rows.
     */
    public Joins getJoins () {
        return _owner;
    }

    /**
     * The mapping of the object this path ends at, or null if it ends at
     * a field value.
     */
    private ClassMapping getEndMapping () {
        FieldMapping fm = getFieldMapping ();
        // A last field counts as an object only after joinRelation; before that, the path stands
        // for the field's own columns.
        if (fm != null)
            return (_relation) ? fm.getTypeMapping () : null;
        return (_var == null) ? _candidate : (ClassMapping) _var.getMetaData ();
    }

    private Column[] getColumns () {
        ClassMapping end = getEndMapping ();
        // A path ending at an object stands for that object's primary key columns.
        if (end != null)
            return end.getPrimaryKeyColumns ();
        FieldMapping fm = getFieldMapping ();
        // With no field and no mapping to end at, the path stands for the variable's element
        // columns.
        return (fm == null) ? _var.getElementColumns () : fm.getColumns ();
    }

    public int length () {
        return getColumns ().length;
    }

    public void appendTo (SQLBuffer buf, int index, KodoPersistenceManager kpm) {
        // The index runs from 0 to length() - 1. Aliases are taken against _joins, which include
        // the last field's table.
        buf.append (_sel.getColumnAlias (getColumns ()[index], _joins));
    }

    public void appendIsEmpty (SQLBuffer buf, KodoPersistenceManager kpm) {
        FieldMapping fm = getFieldMapping ();
        if (fm == null)
            super.appendIsEmpty (buf, kpm);
        else
            fm.appendIsEmpty (buf, _sel, newJoins (_sel, false));
    }

    public void appendIsNull (SQLBuffer buf, KodoPersistenceManager kpm) {
        FieldMapping fm = getFieldMapping ();
        // Once the relation is followed, the generic test on the key columns is used.
        if (fm == null || _relation)
            super.appendIsNull (buf, kpm);
        else
            fm.appendIsNull (buf, _sel, newJoins (_sel, false));
    }

    public void appendIsNotNull (SQLBuffer buf, KodoPersistenceManager kpm) {
        FieldMapping fm = getFieldMapping ();
        if (fm == null || _relation)
            super.appendIsNotNull (buf, kpm);
        else
            fm.appendIsNotNull (buf, _sel, newJoins (_sel, false));
    }

    public Object getDataStoreValue (Object val, KodoPersistenceManager kpm) {
        ClassMapping end = getEndMapping ();
        // A value compared to an object is converted to that object's primary key values.
        if (end != null)
            return end.getDataStoreValue (val, end.getPrimaryKeyColumns ());
        FieldMapping fm = getFieldMapping ();
        return (fm == null) ? val : fm.getDataStoreValue (val);
    }

    /**
     * A path to a related object selects and loads that object; otherwise
     * the columns of the last field are selected.
     */
    public void select (Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) {
        FieldMapping fm = getFieldMapping ();
        // A relation field is always followed when selected, so the related object is loaded
        // rather than its foreign key.
        if (fm != null && fm.getTypeMapping () != null)
            joinRelation ();
        ClassMapping end = getEndMapping ();
        if (end != null)
            sel.select (end, 3, store, fetch, 0, _joins);
        else
            sel.select (getColumns (), _joins);
    }

    public Object load (Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        ClassMapping end = getEndMapping ();
        if (end != null)
            return res.load (end, store, fetch, _joins);
        FieldMapping fm = getFieldMapping ();
        // With no field and no mapping to end at, only the first column is read.
        if (fm == null)
            return res.getObject (getColumns ()[0], null, _joins);
        return fm.loadProjection (store, fetch, res, _joins);
    }

    public boolean hasVariable (Variable var) {
        // True for this path's own variable, or for a variable it depends on.
        return _var != null && (_var == var || _var.hasVariable (var));
    }
}
