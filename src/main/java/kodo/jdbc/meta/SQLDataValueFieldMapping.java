/*
 * Maps a field held inside an SQLDataOneToOneFieldMapping embedding onto columns of the owner's
 * table, each named with the embedding column's name plus a dot as prefix. The mapping state is
 * _order, which maps each column to an integer order, and _fk, which joins local columns to the
 * related type's primary key columns. map() derives the columns itself; fromMappingInfo reads them
 * from attributes, and toMappingInfo writes them back. One of these two must run first, because
 * _order starts out null. Loading goes through the state manager's intermediate value, while
 * selecting from results and the insert, update and delete paths throw FatalInternalException.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Maps a field onto one or more columns in the same table as the owner.
 *
 * If the field is an intermediate then each field column must refer to
 * a column in the field type.
 *
 * @nojavadoc
 */
public class SQLDataValueFieldMapping
    extends AbstractFieldMapping {

    /**
     * Resolves the sql-nomap, sql-noorder, sql-nojoin and sql-noref messages.
     */
    private static final Localizer _loc = Localizer.forPackage
        (SQLDataValueFieldMapping.class);

    public static final String TYPE = "sql-value";
    /**
     * Attributes whose names start with this select columns, and a name like "column.ID" also
     * joins that column to column ID of the related table.
     */
    static final String ATTR_COL = "column";
    /**
     * The value is parsed as an integer, either from "order.<column name>" for one column or from
     * plain "order" for all of them.
     */
    static final String ATTR_ORDER = "order";

    // these fields are filled in by mapping data
    private Map _order = null;
    /**
     * Non-null only for type code 15, and always built on the owner table.
     */
    private ForeignKey _fk = null;

    public SQLDataValueFieldMapping (FieldMetaData meta) {
        super (meta);
    }

    public String getMappingType () {
        return TYPE;
    }

    public boolean usesIntermediate () {
        // Type code 15 is the only case in which foreign keys and joins are built.
        return getTypeCode () == 15;
    }

    /**
     * Returns true if this mapping can be mapped (yet).
     */
    private boolean canMap () {
        // type codes of the field types this mapping supports
        switch (getTypeCode ()) {
            // Any code not listed here makes map() return false and fromMappingInfo throw.
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                return true;
        }
        return false;
    }

    /**
     * Get the prefix for columns of this mapping.
     */
    private String getColumnPrefix () {
        // With an embedding column named ADDR, the prefix is "ADDR."; if there is no embedding
        // column, the prefix is empty.
        SQLDataOneToOneFieldMapping fm = (SQLDataOneToOneFieldMapping)
            getOwnerMapping ().getEmbeddingMapping ();
        if (fm.getColumn () == null)
            return "";
        return fm.getColumn ().getName () + ".";
    }

    public void refSchemaComponents () {
    }

    /**
     * Return the order of the specified column.
     */
    public int getOrder (Column col) {
        // The column must be a key of _order; otherwise get returns null and unboxing it fails.
        return ((Number) _order.get (col)).intValue ();
    }

    /**
     * Return the foreign key for this mapping, or null if none.
     */
    public ForeignKey getForeignKey () {
        return _fk;
    }

    /**
     * Return the target primary key column for the given column in the
     * foreign key.
     */
    public Column getTarget (Column col) {
        return (_fk == null) ? null : _fk.getPrimaryKeyColumn (col);
    }

    /**
     * Return the local foreign key column for the given target primary key
     * column.
     */
    public Column getLocal (Column pk) {
        return (_fk == null) ? null : _fk.getColumn (pk);
    }

    /**
     * Return the table where the column owner resides.
     */
    public Table getTable () {
        return getOwnerTable ();
    }

    /**
     * Get the columns.
     */
    public Column[] getColumns () {
        // The array follows HashMap iteration order, not the stored order values.
        return (Column[]) _order.keySet ().toArray(new Column[_order.size ()]);
    }

    public void toMappingInfo (MappingInfo info) {
        String name;
        String order;
        for (Iterator itr = _order.keySet ().iterator (); itr.hasNext ();) {
            Column col = (Column) itr.next ();
            // Strips the prefix, so "ADDR.STREET" becomes "STREET".
            name = col.getName ().substring (getColumnPrefix ().length ());
            order = _order.get (col).toString ();
            // With a foreign key, each column is written as "column.<target pk name>" together
            // with its own "order.<name>"; without one, the plain attribute names are used.
            if (_fk != null) {
                info.addAttribute (ATTR_COL + "." + _fk.getPrimaryKeyColumn 
                    (col).getName (), name);
                info.addAttribute (ATTR_ORDER + "." + name, order);
            } else {
                info.addAttribute (ATTR_COL, name);
                info.addAttribute (ATTR_ORDER, order);
            }
        }
    }

    public void fromMappingInfo (MappingInfo info, boolean adapt) {
        // Unsupported type codes are rejected here rather than reported as unmapped.
        if (!canMap ())
            throw Mappings.invalidMapping ("sql-nomap", this,
                SQLDataValueFieldMapping.class);

        new HashMap ();
        Table table = getOwnerTable ();
        String prefix = getColumnPrefix ();
        // Replaces any earlier mapping, so columns from a previous map() call are discarded.
        _order = new HashMap ();

        // Check the 1:1 embedding's class mapping for additional
        // attributes.
        SQLDataOneToOneFieldMapping fm = (SQLDataOneToOneFieldMapping)
            getOwnerMapping ().getEmbeddingMapping ();
        ClassMappingInfo dataInfo = getMappingRepository ().getMappingInfo
            (fm.getTypeMapping ());
        FieldMappingInfo relInfo = dataInfo.getField (getName ());

        // Collects the union of column attribute names from this field's info and from the
        // embedding type's field info, without duplicates.
        String[] names = getAttributeNames (info, relInfo);
        String order;
        Column col;
        for (int i = 0; i < names.length; i++) {
            // read as prefix.colName
            String colName = info.getAttribute (names[i]);
            // The field's own info takes precedence over the embedding type's info.
            if (colName == null)
                colName = relInfo.getAttribute (names[i]);
            col = new Column (prefix + colName, table);

            // Order is looked up from most to least specific: "order.STREET" in info, then "order"
            // in info, then the same two names in relInfo.
            order = info.getAttribute (ATTR_ORDER + "." + colName);
            if (order == null)
                order = info.getAttribute (ATTR_ORDER);
            if (order == null && relInfo != null) {
                order = relInfo.getAttribute (ATTR_ORDER + "." + colName);
                if (order == null)
                    order = relInfo.getAttribute (ATTR_ORDER);
            }
            // Every column must resolve to some order value.
            if (order == null)
                throw new FatalUserException
                    (_loc.get ("sql-noorder", new Object[]{ this, colName }));
            // A non-numeric order makes Integer.valueOf throw NumberFormatException.
            _order.put (col, Integer.valueOf (order));

            // does this column join to a foreign column?
            if (names[i].indexOf ('.') > 0) {
                if (getTypeCode () != 15)
                    throw new FatalUserException (_loc.get ("sql-nojoin",
                        new Object[]{ this, names[i] }));
                // A single foreign key is shared by all joined columns of this field.
                if (_fk == null)
                    _fk = new ForeignKey (null, table);

                Table related = getTypeMapping ().getTable ();
                colName = names[i].substring (names[i].indexOf ('.') + 1);
                Column target = related.getColumn (colName);
                if (target == null)
                    throw new FatalUserException (_loc.get ("sql-noref",
                        new Object[]{ this, names[i] }));
                _fk.join (col, target);
            }
        }
    }

    /**
     * Return the attributes names for this mapping.
     */
    private String[] getAttributeNames (MappingInfo info, MappingInfo relInfo) {
        Set set = new HashSet ();
        String[] names = info.getAttributeNames ();
        for (int i = 0; i < names.length; i++)
            if (names[i].startsWith (ATTR_COL))
                set.add (names[i]);

        if (relInfo != null) {
            names = relInfo.getAttributeNames ();
            for (int i = 0; i < names.length; i++)
                if (names[i].startsWith (ATTR_COL))
                    set.add (names[i]);
        }

        return (String[]) set.toArray (new String[set.size ()]);
    }

    /**
     * Returns false while the field cannot be mapped yet: the type code is unsupported, or there
     * is no embedding, or the embedding is not an SQLDataOneToOneFieldMapping.
     */
    public boolean map () {
        if (!canMap ())
            return false;
        FieldMapping embed = getOwnerMapping ().getEmbeddingMapping ();
        if (embed == null)
            return false;
        if (SQLDataOneToOneFieldMapping.class
            .isAssignableFrom (embed.getClass ()) == false)
            return false;

        String prefix = getColumnPrefix ();
        _order = new HashMap ();
        Table table = getOwnerTable ();
        Column col;
        // A non-embedded type 15 field gets one local column per related primary key column, with
        // the type copied, so pk ID with prefix "ADDR." gives "ADDR.ID".
        if (isEmbedded () == false
            && getTypeCode () == 15) {
            _fk = new ForeignKey (null, table);
            Column[] pks = getTypeMapping ().getPrimaryKeyColumns ();
            for (int i = 0; i < pks.length; i++) {
                col = new Column (prefix + pks[i].getName (), table);
                col.setType (pks[i].getType ());
                // Every column gets the field's index as its order.
                _order.put (col, new Integer (getIndex ()));
                _fk.join (col, pks[i]);
            }
            return true;
        }

        // Otherwise one column is named after the field, made valid for the table by the
        // dictionary.
        col = new Column (prefix + getDBDictionary ().getValidColumnName
            (getName (), table), table);
        // An embedded field uses STRUCT in place of the field's own JDBC type.
        if (isEmbedded ())
            col.setType (Types.STRUCT);
        else
            col.setType (getJDBCTypeCode ());
        _order.put (col, new Integer (getIndex ()));
        return true;
    }

    public Object getDataStoreValue (Object val) {
        // For type 15, the value is converted through the related type mapping using its primary
        // key columns.
        if (getTypeCode () == 15)
            return getTypeMapping ().getDataStoreValue (val,
                getTypeMapping ().getPrimaryKeyColumns ());
        return super.getDataStoreValue (val);
    }

    public void appendIsNull (SQLBuffer sql, Select sel, Joins joins) {
        // Only the first column of getColumns() is tested.
        sql.appendClause (getColumns ()[0], " IS ", null, sel, joins);
    }

    public void appendIsNotNull (SQLBuffer sql, Select sel, Joins joins) {
        sql.appendClause (getColumns ()[0], " IS NOT ", null, sel, joins);
    }

    public Joins joinRelation (Joins joins) {
        // Without a foreign key there is nothing to join, and the joins pass through unchanged.
        if (_fk != null)
            return joins.joinRelation (getName (), _fk, false, false);
        return joins;
    }

    public int select (Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        // Returns -1 when the state manager already holds an intermediate value for this field;
        // every other case is an internal error.
        if (sm != null && sm.getIntermediate (getIndex ()) != null)
            return -1;

        throw new FatalInternalException ();
    }

    public void load (KodoStateManager sm, JDBCStoreManager store, 
        JDBCFetchConfiguration fetch, Result res) {
        throw new FatalInternalException ();
    }

    public void load (KodoStateManager sm, JDBCStoreManager store, 
        JDBCFetchConfiguration fetch) {
        // The intermediate value is an object id that the store resolves before the result is
        // stored into the field.
        Object oid = sm.getIntermediate (getIndex ());
        if (oid != null) {
            Object val = store.load (oid, fetch);
            sm.storeObject (getIndex (), val);
        } else if (getTypeCode () == 15)
            sm.storeObject (getIndex (), null);
        else
            throw new FatalInternalException ();
    }

    public Object loadProjection (JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        // A projection reads one column and is supported only for type codes other than 15.
        if (getTypeCode () != 15)
            return res.getObject (getColumns ()[0], getTypeCode (), null,
                joins);

        throw new FatalInternalException ();
    }

    public void insert (KodoStateManager sm, RowManager rm)
        throws SQLException {
        // None of the write paths are supported by this mapping.
        throw new FatalInternalException ();
    }

    public void update (KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw new FatalInternalException ();
    }

    public void delete (KodoStateManager sm, RowManager rm)
        throws SQLException {
        throw new FatalInternalException ();
    }
}
