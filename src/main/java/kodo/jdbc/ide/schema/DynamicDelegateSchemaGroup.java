/*
 * Presents an existing schema group through wrappers: schemas, tables, columns, primary keys and
 * foreign keys come back as inner-class wrappers that forward each call to the wrapped object.
 * Before anything is passed back to the delegate, the getDelegate* helpers strip the wrappers, so
 * the delegate model only receives its own objects. Schema, table and column lookups that miss
 * create the item in the delegate instead of returning null. Equality, hashing and ordering
 * forward to the delegates. When a foreign key's joins are set, an index on its local columns is
 * also added, named through the dictionary.
 */
package kodo.jdbc.ide.schema;

import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;

public class DynamicDelegateSchemaGroup extends SchemaGroup {

	/**
	 * Wrapped group; all schema state lives here, and this class adds only the wrapping.
	 */
	private SchemaGroup _delegate;
	private Map _schemas = new TreeMap ();
	/**
	 * Used only by DynamicForeignKey.setJoins to produce a valid index name; clone passes the same
	 * dictionary on.
	 */
	private DBDictionary _dict;

	public DynamicDelegateSchemaGroup (SchemaGroup delegate, DBDictionary dict) {
		_delegate = delegate;
		_dict = dict;
	}

	public Schema[] getSchemas () {
		// Entries of the array returned by the delegate are replaced in place with wrappers, and
		// that same array is returned.
		Schema[] schemas = _delegate.getSchemas ();
		for (int i = 0; i < schemas.length; i++)
			schemas[i] = getDynamicSchema (schemas[i]);

		return schemas;
	}

	public Schema getSchema (String name) {
		Schema schema = _delegate.getSchema (name);
		// On a miss the schema is added to the delegate, so a lookup also creates.
		if (schema == null) {
			return getDynamicSchema (_delegate.addSchema (name));
		} else {
			return getDynamicSchema (schema);
		}
	}

	public Schema addSchema () {
		return getDynamicSchema (_delegate.addSchema ());
	}

	public Schema addSchema (String name) {
		return getDynamicSchema (_delegate.addSchema (name));
	}

	public boolean removeSchema (Schema schema) {
		// Unwrapped first so the delegate is asked to remove an object it actually holds.
		return _delegate.removeSchema (getDelegateSchema (schema));
	}

	public Schema importSchema (Schema schema) {
		return getDynamicSchema (_delegate.importSchema (schema));
	}

	public Table findTable (String name) {
		if (name == null)
			return null;

		// the delegate knows this
		Table table = _delegate.findTable (name);
		if (table != null)
			return getDynamicTable (table);

		String schemaName = null;

		String tableName = name;
		// Only the first dot splits: "a.b.c" gives schema "a" and table "b.c", and "T" gives a
		// null schema name with table "T".
		int dotIdx = name.indexOf ('.');
		if (dotIdx != -1) {
			schemaName = name.substring (0, dotIdx);
			tableName = name.substring (dotIdx + 1);
		}

		// getSchema adds a missing schema and DynamicSchema.getTable adds a missing table, so an
		// unknown qualified name yields a new empty table rather than null.
		Schema schema = getSchema (schemaName);
		return getDynamicTable (schema.getTable (tableName));
	}

	public void removeUnusedComponents () {
		_delegate.removeUnusedComponents ();
	}

	public Object clone () {
		// The copy wraps a clone of the delegate and shares the same dictionary.
		return new DynamicDelegateSchemaGroup ((SchemaGroup) _delegate.clone (), _dict);
	}

	/**
	 * Unwraps recursively down to the first non-wrapper; null is returned as is because instanceof
	 * is false for null.
	 */
	private Schema getDelegateSchema (Schema schema) {
		if (schema instanceof DynamicSchema) {
			return getDelegateSchema (((DynamicSchema) schema)._delegate);
		} else {
			return schema;
		}
	}

	/**
	 * Each call on an unwrapped schema builds a new wrapper; nothing here caches them, so two
	 * calls for one schema give distinct objects.
	 */
	private DynamicSchema getDynamicSchema (Schema schema) {
		if (schema == null) {
			return null;
		}

		if (schema instanceof DynamicSchema)
			return (DynamicSchema) schema;

		return new DynamicSchema (schema);
	}


	private Table getDelegateTable (Table table) {
		if (table instanceof DynamicTable) {
			return getDelegateTable (((DynamicTable) table)._delegate);
		} else {
			return table;
		}
	}

	/**
	 * Wrapping can throw, because the DynamicTable constructor rejects a table with a null name.
	 */
	private DynamicTable getDynamicTable (Table table) {
		if (table == null) {
			return null;
		}

		if (table instanceof DynamicTable)
			return (DynamicTable) table;

		return new DynamicTable (table);
	}

	private Column getDelegateColumn (Column column) {
		if (column instanceof DynamicColumn) {
			return getDelegateColumn (((DynamicColumn) column)._delegate);
		} else {
			return column;
		}
	}

	private DynamicColumn getDynamicColumn (Column column) {
		if (column == null) {
			return null;
		}

		if (column instanceof DynamicColumn)
			return (DynamicColumn) column;

		return new DynamicColumn (column);
	}

	/**
	 * With replace false the caller's array is overwritten with delegates; with true a new array
	 * is filled and the caller's wrappers are left intact. Every call shown passes true.
	 */
	private Column[] getDelegateColumns (Column[] cols, boolean replace) {
		if (cols == null)
			return null;

		Column[] delegates = cols;
		if (replace)
			delegates = new Column[cols.length];

		for (int i = 0; i < cols.length; i++)
			delegates[i] = getDelegateColumn (cols[i]);

		return delegates;
	}

	private Column[] getDynamicColumns (Column[] cols) {
		if (cols == null)
			return null;

		// Always a new array; null elements stay null.
		Column[] dynamics = new Column[cols.length];
		for (int i = 0; i < cols.length; i++)
			dynamics[i] = getDynamicColumn (cols[i]);

		return dynamics;
	}

	private PrimaryKey getDelegatePrimaryKey (PrimaryKey pk) {
		if (pk instanceof DynamicPrimaryKey) {
			return getDelegatePrimaryKey (((DynamicPrimaryKey) pk)._delegate);
		} else {
			return pk;
		}
	}

	private DynamicPrimaryKey getDynamicPrimaryKey (PrimaryKey pk) {
		if (pk == null) {
			return null;
		}

		if (pk instanceof DynamicPrimaryKey)
			return (DynamicPrimaryKey) pk;

		return new DynamicPrimaryKey (pk);
	}

	private ForeignKey getDelegateForeignKey (ForeignKey fk) {
		if (fk instanceof DynamicForeignKey) {
			return getDelegateForeignKey (((DynamicForeignKey) fk)._delegate);
		} else {
			return fk;
		}
	}

	private DynamicForeignKey getDynamicForeignKey (ForeignKey fk) {
		if (fk == null)
			return null;

		if (fk instanceof DynamicForeignKey)
			return (DynamicForeignKey) fk;

		return new DynamicForeignKey (fk);
	}

	public boolean equals (Object o) {
		// A Schema argument is unwrapped before the comparison; any other argument goes to the
		// delegate unchanged.
		if (o instanceof Schema)
			return _delegate.equals (getDelegateSchema ((Schema) o));
		else
			return _delegate.equals (o);
	}

	public int hashCode () {
		return _delegate.hashCode ();
	}

	/**
	 * Schema view whose getSchemaGroup returns the enclosing wrapper group, so code navigating
	 * upward stays in the wrapped view.
	 */
	class DynamicSchema extends Schema {
		Schema _delegate;

		DynamicSchema (Schema delegate) {
			_delegate = delegate;
		}

		public String getName () {
			return _delegate.getName ();
		}

		public void setName (String name) {
			_delegate.setName (name);
		}

		public SchemaGroup getSchemaGroup () {
			return DynamicDelegateSchemaGroup.this;
		}

		public Table[] getTables () {
			Table[] delegates = _delegate.getTables ();
			for (int i = 0; i < delegates.length; i++)
				delegates[i] = getDynamicTable (delegates[i]);
			return delegates;
		}

		public Table getTable (String name) {
			// A missing table is added to the delegate schema, so this lookup never reports
			// absence by itself.
			Table table = _delegate.getTable (name);
			if (table == null) {
				table = _delegate.addTable (name);
			}
			return getDynamicTable (table);
		}

		public Table addTable (String name) {
			// Goes through getTable, so adding a name that already exists returns the existing
			// table instead of a second one.
			return getDynamicTable (getTable (name));
		}

		public int compareTo (Object other) {
			// Any non-Schema argument compares as equal (0).
			if (!(other instanceof Schema)) return 0;
			return _delegate.compareTo (getDelegateSchema ((Schema) other));
		}

		public String toString () {
			return _delegate.toString ();
		}
	}

	// Dynamic delegate wrappers for tables
	class DynamicTable extends Table {
		Table _delegate;

		DynamicTable (Table delegate) {
			_delegate = delegate;
			// Fails fast on unnamed tables, so getDynamicTable throws NullPointerException for
			// them.
			if (delegate.getName () == null)
				throw new NullPointerException ();
		}

		public String getName () {
			return _delegate.getName ();
		}

		public void setName (String name) {
			_delegate.setName (name);
		}

		public Schema getSchema () {
			return getDynamicSchema (_delegate.getSchema ());
		}

		public Column[] getColumns () {
			return getDynamicColumns (_delegate.getColumns ());
		}

		public Column[] getAutoIncrementColumns () {
			return getDynamicColumns (_delegate.getAutoIncrementColumns ());
		}
			
		public Column getColumn (String name) {
			// A null name is the only case that returns null; an unknown name adds a column to the
			// delegate table.
			if (name == null)
				return null;

			Column col = _delegate.getColumn (name);
			if (col == null) {
				col = _delegate.addColumn (name);
			}

			return getDynamicColumn (col);
		}

		/**
		 * Adds a column with the given name to the table
		 */
		public Column addColumn (String name) {
			// Same lookup-or-create path as getColumn, so an existing name returns that column.
			return getColumn (name);
		}

		/**
		 * Removes the given column
		 */
		public boolean removeColumn (Column col) {
			return _delegate.removeColumn (getDelegateColumn (col));
		}

		/**
		 * Returns a primary key representation
		 */
		public PrimaryKey getPrimaryKey () {
			return getDynamicPrimaryKey (_delegate.getPrimaryKey ());
		}

		public PrimaryKey addPrimaryKey (String name) {
			return getDynamicPrimaryKey (_delegate.addPrimaryKey (name));
		}

		public boolean removePrimaryKey () {
			return _delegate.removePrimaryKey ();
		}

		public ForeignKey getForeignKey (String name) {
			return getDynamicForeignKey (_delegate.getForeignKey (name));
		}

		public ForeignKey[] getForeignKeys () {
			ForeignKey[] fks = _delegate.getForeignKeys ();
			for (int i = 0; i < fks.length; i++)
				fks[i] = getDynamicForeignKey (fks[i]);
			return fks;
		}

		public ForeignKey addForeignKey (String name) {
			return getDynamicForeignKey (_delegate.addForeignKey (name));
		}

		public boolean removeForeignKey (ForeignKey fk) {
			return _delegate.removeForeignKey (fk);
		}

		public Index[] getIndexes () {
			// Indexes are not wrapped; callers get the delegate's Index objects directly.
			return _delegate.getIndexes ();
		}

		public Index getIndex (String name) {
			return _delegate.getIndex (name);
		}

		public Index addIndex (String name) {
			return _delegate.addIndex (name);
		}
	
		public boolean removeIndex (Index idx) {
			return _delegate.removeIndex (idx);
		}

		public int compareTo (Object other) {
			if (other != null && other instanceof Table)
				other = getDelegateTable ((Table) other);
			return _delegate.compareTo (other);
		}

		public String toString () { return _delegate.toString (); }
		public boolean equals (Object other) {
			// Table's own equality is tried first; only then is the argument unwrapped and
			// compared with the delegate.
			if (super.equals (other))
				return true;

			if (other == null || !(other instanceof Table))
				return false;

			return _delegate.equals (getDelegateTable ((Table) other));
		}
			
		public int hashCode () { return _delegate.hashCode (); }
	}

	// Dynamic delegate wrappers for columns
	class DynamicColumn extends Column {
		Column _delegate;

		DynamicColumn (Column delegate) {
			_delegate = delegate;
		}

		public String getName () {
			return _delegate.getName ();
		}

		public void setName (String name) {
			_delegate.setName (name);
		}

		public boolean isCompatible (int type, int size) {
			// A column with a known type defers to the delegate's own compatibility check.
			if (_delegate.getType () != Types.OTHER)
				return _delegate.isCompatible (type, size);

			// a column of undetermined type takes on the requested type
			if (type == Types.VARCHAR && size <= 0)
				size = 255;
			// Side effect: an OTHER column takes the requested type and size. Requesting (VARCHAR,
			// 0) sets VARCHAR with size 255 and returns true; later calls see VARCHAR and defer to
			// the delegate. (INTEGER, 0) keeps size 0.
			_delegate.setType (type);
			_delegate.setSize (size);
			return true;
		}

		/**
		 * Returns the object's owning table
		 */
		public Table getTable () {
			return getDynamicTable (_delegate.getTable ());
		}

		public int getType () {
			return _delegate.getType ();
		}

		public void setType (int type) {
			_delegate.setType (type);
		}

		/**
		 * Returns the native type name.
		 */
		public String getTypeName () {
			return _delegate.getTypeName ();
		}

		/**
		 * Sets the native type name
		 */
		public void setTypeName (String typeName) {
			_delegate.setTypeName (typeName);
		}

		public int getSize () {
			return _delegate.getSize ();
		}

		public void setSize (int size) {
			_delegate.setSize (size);
		}

		public int getDecimalDigits () {
			return _delegate.getDecimalDigits ();
		}

		public void setDecimalDigits (int size) {
			_delegate.setDecimalDigits (size);
		}

		public String getDefault () {
			return _delegate.getDefault ();
		}

		public void setDefault (String def) {
			_delegate.setDefault (def);
		}

		public boolean isNotNull () {
			return _delegate.isNotNull ();
		}

		public void setNotNull (boolean notNull) {
			_delegate.setNotNull (notNull);
		}

		public int getIndex () {
			return _delegate.getIndex ();
		}

		public int compareTo (Object other) {
			if (other != null && other instanceof Column)
				other = getDelegateColumn ((Column) other);
			return _delegate.compareTo (other);
		}

		public String toString () { return _delegate.toString (); }
		public boolean equals (Object other) { 
			// The argument is unwrapped so a wrapper and its delegate compare equal.
			if (other != null && other instanceof Column)
				other = getDelegateColumn ((Column) other);
			return _delegate.equals (other);
		}
		public int hashCode () { return _delegate.hashCode (); }
		public boolean equalsColumn (Column col) { 
			// Four comparisons in turn: this wrapper against the raw and the unwrapped argument,
			// then the delegate against both.
			if (super.equalsColumn (col))
				return true;

			if (super.equalsColumn (getDelegateColumn (col)))
				return true;

			return _delegate.equalsColumn (col) || 
				_delegate.equalsColumn (getDelegateColumn (col));
		}
	}

    	class DynamicPrimaryKey extends PrimaryKey {
		PrimaryKey _delegate;

		public DynamicPrimaryKey (PrimaryKey delegate) {
			_delegate = delegate;
		}

		public String getName () { return _delegate.getName (); }
		public void setName (String name) { _delegate.setName (name); }
	 	/**
	 	 * Does nothing; the delegate's logical flag cannot be changed through this wrapper.
	 	 */
	 	public void setLogical (boolean logical) { }

		/**
		 * The table is taken from the delegate key.
		 */
		public Table getTable () {
			return getDynamicTable (_delegate.getTable ());
		}

		public Column[] getColumns () {
			return getDynamicColumns (_delegate.getColumns ());
		}

		public void setColumns (Column[] cols) {
			// A new array of unwrapped columns is passed, so the caller's array keeps its
			// wrappers.
			_delegate.setColumns (getDelegateColumns (cols, true));
		}

		public void addColumn (Column col) {
			_delegate.addColumn (getDelegateColumn (col));
		}

		public boolean removeColumn (Column col) {
			return _delegate.removeColumn (getDelegateColumn (col));	
		}

		public boolean containsColumn (Column col) {
			return _delegate.containsColumn (getDelegateColumn (col));
		}

		public void refColumns () { _delegate.refColumns (); }
		public void derefColumns () { _delegate.derefColumns (); }

		public boolean equals (Object other) {
			if (other != null && other instanceof PrimaryKey)
				other = getDelegatePrimaryKey ((PrimaryKey) other);
			return _delegate.equals (other);
		}

		public int hashCode () {
			return _delegate.hashCode ();
		}

		public boolean columnsMatch (Column[] pkCols) {
			// Unwrapped before matching, so wrapped columns match the delegate's own.
			return _delegate.columnsMatch (getDelegateColumns (pkCols, true));
		}

		public boolean equalsPrimaryKey (PrimaryKey pk) {
			// Like DynamicColumn.equalsColumn, it tries the wrapper's own comparison before the
			// delegate's, each with the raw and the unwrapped argument.
			if (super.equalsPrimaryKey (pk) || 
				super.equalsPrimaryKey (getDelegatePrimaryKey (pk)))
				return true;

			return _delegate.equalsPrimaryKey (pk) ||
				_delegate.equalsPrimaryKey (getDelegatePrimaryKey (pk));
		}
	}

 	class DynamicForeignKey extends ForeignKey {
		private ForeignKey _delegate;	

		public DynamicForeignKey (ForeignKey delegate) {
			_delegate = delegate;
		}

		public String getName () { return _delegate.getName (); }
		public void setName (String name) { _delegate.setName (name); }

		/**
		 * The table is taken from the delegate key.
		 */
		public Table getTable () {
			return getDynamicTable (_delegate.getTable ());
		}

		public void setJoins (Column[] cols, Column[] pkCols) {
			// Both column arrays are unwrapped into new arrays before the delegate stores the
			// joins, so the key holds delegate columns.
			cols = getDelegateColumns (cols, true);
			pkCols = getDelegateColumns (pkCols, true);

			_delegate.setJoins (cols, pkCols);

			// add an appropriate index
			if (cols != null && cols.length > 0) {	
				// The delegate's table is unwrapped to make sure the index is created on the
				// delegate model, not on a wrapper.
				Table table = getDelegateTable (_delegate.getTable ());
				// The index name is based on the first local column: for columns [A, B], the
				// dictionary derives a name from A's name and the table, and the index covers both
				// A and B.
				String name = cols[0].getName ();
				Index idx = table.addIndex (_dict.getValidIndexName (name, table));
				idx.setColumns (cols);
			}
		}

		public void setConstantJoins (Object[] vals, Column[] pkCols) {
			// Only the column side is unwrapped; constant values pass through unchanged.
			pkCols = getDelegateColumns (pkCols, true);

			_delegate.setConstantJoins (vals, pkCols);
		}

		public void setConstantJoins (Column[] cols, Object[] vals) {
			cols = getDelegateColumns (cols, true);

			_delegate.setConstantJoins (cols, vals);
		}

		public int getDeleteAction () {
			return _delegate.getDeleteAction ();
		}

		public void setDeleteAction (int action) {
			_delegate.setDeleteAction (action);
		}

		public int getIndex () { return _delegate.getIndex (); }
		public Column getPrimaryKeyColumn (Column local) {
			// The argument is unwrapped on the way in and the result is wrapped on the way out,
			// the same pattern used by the other column accessors below.
			return getDynamicColumn (_delegate.getPrimaryKeyColumn (getDelegateColumn (local)));
		}

		public Column getColumn (Column pk) {
			return getDynamicColumn (_delegate.getColumn (getDelegateColumn (pk)));
		}

		public Object getConstant (Column local) {
			// Constants are plain values, so only the column argument is unwrapped.
			return _delegate.getConstant (getDelegateColumn (local));
		}

		public Object getPrimaryKeyConstant (Column pk) {
			return _delegate.getPrimaryKeyConstant (getDelegateColumn (pk));
		}

		public Column[] getColumns () {
			Column[] cols = _delegate.getColumns ();
			return getDynamicColumns (cols);
		}

		public boolean containsColumn (Column col) {
			return _delegate.containsColumn (getDelegateColumn (col));
		}

		public boolean containsPrimaryKeyColumn (Column col) {
			return _delegate.containsPrimaryKeyColumn (getDelegateColumn (col));
		}

		public boolean containsConstantColumn (Column col) {
			return _delegate.containsConstantColumn (getDelegateColumn (col));
		}

		public boolean containsConstantPrimaryKeyColumn (Column col) {
			return _delegate.containsConstantPrimaryKeyColumn (getDelegateColumn (col));
		}

		public Column[] getPrimaryKeyColumns () {
			Column[] cols = _delegate.getPrimaryKeyColumns ();
			return getDynamicColumns (cols);
		}

		public Column[] getConstantColumns () {
			Column[] cols = _delegate.getConstantColumns ();
			return getDynamicColumns (cols);
		}

		public Column[] getConstantPrimaryKeyColumns () {
			Column[] cols = _delegate.getConstantPrimaryKeyColumns ();
			return getDynamicColumns (cols);
		}

		public void join (Column local, Column toPK) {
			// Both sides are unwrapped so the delegate key only ever joins its own columns.
			_delegate.join (getDelegateColumn (local), getDelegateColumn (toPK));
		}

		public void joinConstant (Object val, Column toPK) {
			_delegate.joinConstant (val, getDelegateColumn (toPK));
		}

		public void joinConstant (Column col, Object val) {
			_delegate.joinConstant (getDelegateColumn (col), val);
		}

		public Table getPrimaryKeyTable () {
			return getDynamicTable (_delegate.getPrimaryKeyTable ());
		}

		public void refColumns () { _delegate.refColumns (); }
		public void derefColumns () { _delegate.derefColumns (); }
	
		public boolean equals (Object other) {
			// The argument is unwrapped so a wrapper and its delegate compare equal.
			if (other != null && other instanceof ForeignKey)
				other = getDelegateForeignKey ((ForeignKey) other);
			return _delegate.equals (other);
		}

		public int hashCode () {
			return _delegate.hashCode ();
		}

		public boolean columnsMatch (Column[] fkCols, Column[] fkPKCols) {
			// Both arrays are copied and unwrapped; the caller's arrays are left unchanged.
			return _delegate.columnsMatch (getDelegateColumns (fkCols, true),
				getDelegateColumns (fkPKCols, true));
		}

		public boolean equalsForeignKey (ForeignKey fk) {
			if (super.equalsForeignKey (fk) || 
				super.equalsForeignKey (getDelegateForeignKey (fk)))
				return true;

			return _delegate.equalsForeignKey (fk) ||
				_delegate.equalsForeignKey (getDelegateForeignKey (fk));
		}
	}		
}
