package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;

import kodo.event.OrphanedKeyAction;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

import serp.util.Localizer;

/**
 * Represents a one-to-one relation based on a pre-defined
 * foreign key (either at the field level or in the XML mapping data).
 *
 */
public class OneToOneFieldMapping
	extends ReferenceFieldMapping {

	/**
	 * Type code.
	 */
	public static final String TYPE = "one-one";

	// types of inverse information
	public static final int INVERSE_NONE = 0, INVERSE_FIELD = 1,
		INVERSE_COLUMNS = 2;

	static final String ATTR_CLASSCRIT = "class-criteria";

	static final String ATTR_COL = "column";
	static final String ATTR_CONST = "constant";

	private static final Localizer _loc = Localizer.forPackage (
		OneToOneFieldMapping.class);

	/**
	 * Null until fromMappingInfo, map or setForeignKey sets it; most methods below dereference it
	 * without a check, so they assume one of those ran first.
	 */
	private ForeignKey _fk = null;
	private int _inverse = INVERSE_NONE;
	/**
	 * Cache of Mappings.isForeignKeyObjectId: -1 means not yet computed, 0 means the foreign key
	 * columns are not the related object id and must be selected and loaded, any other value means
	 * they are.
	 */
	private int _fkOid = -1;
	private boolean _clsCriteria = false;

	public OneToOneFieldMapping (FieldMetaData meta) {
		super (meta);
	}

	/**
	 * The foreign key for this field, or null if none.
	 */
	public ForeignKey getForeignKey () {
		return _fk;
	}

	/**
	 * Set the foreign key to use for this field. If not set prior to
	 * invoking the {@link #map} method, a default foreign key will be
	 * used. This method can be useful when the database itself specifies the
	 * foreign key constraints that kodo should use. This method will
	 * use the foreign key as configured; it is up to the caller to ensure
	 * that the correct columns and deferred and delete settings are used.
	 */
	public void setForeignKey (ForeignKey fk) {
		_fk = fk;
	}

	/**
	 * The type of inverse information stored in this field. One of the
	 * following integral constants:
	 * <ul>
	 * <li><code>INVERSE_NONE</code> -&gt; this field has no inverse.</li>
	 * <li><code>INVERSE_FIELD</code> -&gt; inverse information is
	 * available through a field in the element type.</li>
	 * <li><code>INVERSE_COLUMNS</code> -&gt; inverse information is
	 * available through columns in the element table.</li>
	 * </ul>
	 */
	public int getInverseType () {
		return _inverse;
	}

	/**
	 * Whether joins to this field in queries should include class discrim
	 * criteria.
	 */
	public boolean getClassCriteria () {
		return _clsCriteria;
	}

	/**
	 * Whether joins to this field in queries should include class discrim
	 * criteria.
	 */
	public void setClassCriteria (boolean clsCriteria) {
		_clsCriteria = clsCriteria;
	}

	public String getMappingType () {
		return TYPE;
	}

	public boolean usesIntermediate () {
		return true;
	}

	public void toMappingInfo (MappingInfo info) {
		super.toMappingInfo (info);
		Mappings.setForeignKey(info, null, _fk);
		if (_clsCriteria)
			info.addAttribute(ATTR_CLASSCRIT, "true");
	}

	public void fromMappingInfo (MappingInfo info, boolean adapt) {
		// Only fields of type code 15 may use this mapping; the same code is checked on the
		// inverse field in map and set by reverseMap.
		if (getTypeCode () != 15)
			throw Mappings.invalidMapping("not-fco", this, OneToOneFieldMapping.class);
		super.fromMappingInfo(info, adapt, false);

		Table table = getTable();
		Table toTable = getTypeMapping().getTable();
		ForeignKey fk = Mappings.getForeignKey(this, info, null, table, toTable);
		_fk = fk;
		setInverseInfo();

		// if adapting, add default index and delete action
		if (adapt && _inverse == INVERSE_NONE) {
			Mappings.checkIndex(this, getName(), getIndexed(),
					fk.getColumns(), Mappings.DEFAULT);

			// take the specified delete action and defer constraint option
			if (getDeleteAction() != 0) {
				_fk.setDeleteAction(getDeleteAction());
				_fk.setDeferred(isDeleteActionDeferred());
			}
		}

		// Read last and unconditionally, so a missing attribute resets the flag to false on every
		// call.
		_clsCriteria = "true".equals(info.getAttribute(ATTR_CLASSCRIT));
	}

	public void addMappingInfoAttributes (Collection attrs) {
		super.addMappingInfoAttributes(attrs);
		attrs.add(ATTR_COL);
		attrs.add(ATTR_CONST);
		attrs.add(ATTR_CLASSCRIT);
	}

	public boolean map () {
		ClassMapping relMapping = getTypeMapping ();
		if (relMapping == null)
			return false;
		Column[] pkCols = relMapping.getPrimaryKeyColumns();
		FieldMapping relField = getInverseOwnerMapping ();
		ForeignKey fk;
		if (relField != null) {
			if (relField.getTypeCode () != 15)
				return false;
			// The cast holds because the type code check above passed; the inverse reuses the
			// owner's key as its ref key.
			setRefForeignKey(((OneToOneFieldMapping) relField).
					getForeignKey());

			// since this is an inverse field, simply add the reverse
			// foreign key (we don't own the fk since we don't specify
			// the columns)
			fk = relMapping.getTable().addForeignKey();
			// Joins each primary key column to itself, building a self-join key; setInverseInfo
			// depends on this to pick INVERSE_FIELD.
			for (int i = 0; i < pkCols.length; i++)
				fk.join(pkCols[i], pkCols[i]);
			_fk = fk;
			setInverseInfo();
		} else {
			// create forward foreign key
			Table table = getOwnerTable();
			DBDictionary dict = getDBDictionary();
			fk = table.addForeignKey(dict.getValidForeignKeyName(
				getName(), table, relMapping.getTable()));

			for (int i = 0; i < pkCols.length; i++) {
				// Each join column is named from the field name and the target primary key column,
				// and copies its type, size and decimal digits so the values can be compared.
				String colName = dict.getValidColumnName(getName() + "_" +
						pkCols[i].getName(), table);
				Column col = table.addColumn(colName);
				col.setType(pkCols[i].getType());
				col.setSize(pkCols[i].getSize());
				col.setDecimalDigits(pkCols[i].getDecimalDigits());
				fk.join(col, pkCols[i]);
			}

			int deleteAction = getDeleteAction();
			if (deleteAction != 0) {
				fk.setDeleteAction(deleteAction);
				fk.setDeferred(isDeleteActionDeferred());
			}
			_fk = fk;

			Mappings.checkIndex(this, getName(), getIndexed(),
					_fk.getColumns(), Mappings.TRUE);
			setInverseInfo();
		}
		return true;
	}

	/**
	 * Set the relational inverse info based on whether we're using an
	 * inverse field, a self-join foreign key, or no inverse at all.
	 */
	private void setInverseInfo () {
		// A key with no columns counts as INVERSE_NONE, and so does any key that is not a
		// self-join. An inverse owner then means INVERSE_FIELD; otherwise the self-join stands for
		// columns in the related table, INVERSE_COLUMNS.
		if (_fk.getColumns().length == 0
			|| !isSelfJoin(_fk))
			_inverse = INVERSE_NONE;
		else if (getInverseOwner () != null)
			_inverse = INVERSE_FIELD;
		else
			_inverse = INVERSE_COLUMNS;
	}

	/**
	 * Return true if the given foreign key joins each column to itself
	 * and uses no constants.
	 */
	private static boolean isSelfJoin (ForeignKey fk) {
		Column[] cols = fk.getColumns();
		Column[] pks = fk.getPrimaryKeyColumns();
		// Assumes getPrimaryKeyColumns is at least as long as getColumns, paired by index. An
		// empty key with no constants also passes.
		for (int i = 0; i < cols.length; i++)
			if (cols[i] != pks[i])
				return false;
		if (fk.getConstantColumns().length > 0)
			return false;
		if (fk.getConstantPrimaryKeyColumns().length > 0)
			return false;
		return true;
	}

	public void reverseMap (SchemaGroup schema, ReverseMappingTool tool) {
		Schema[] schemas = schema.getSchemas ();
		Table[] tabs;
		ForeignKey[] fks;
		ClassMapping mapping, relMapping;
		for (int i = 0; i < schemas.length; i++) {
			tabs = schemas[i].getTables();
			for (int j = 0; j < tabs.length; j++) {
				mapping = tool.getClassMapping(tabs[j]);
				if (mapping == null)
					continue;

				// get all foreign keys with no references
				fks = tabs[j].getForeignKeys();
				for (int k = 0; k < fks.length; k++) {
					// Keys already referenced belong to other mappings; only unreferenced ones
					// become new one-to-one fields.
					if (fks[k].getRefCount() > 0)
						continue;
					relMapping = tool.getClassMapping(fks[k].
						getPrimaryKeyTable());
					if (relMapping == null)
						continue;
					reverseMap(fks[k], mapping, relMapping, tool);
				}
			}
		}
	}

	/**
	 * Create meta data for the given foreign key.
	 */
	private void reverseMap (ForeignKey fk, ClassMapping parent,
		ClassMapping rel, ReverseMappingTool tool) {
		Class cls = rel.getDescribedType();
		String name = tool.getRelationName(cls, false, fk, false, parent);
		FieldMetaData meta = tool.newFieldMetaData(name, cls, parent);
		meta.setDeclaredTypeCode(15);
		OneToOneFieldMapping mapping = new OneToOneFieldMapping(meta);
		mapping.setForeignKey(fk);
		tool.addFieldMapping(mapping, parent);
	}

	public void refSchemaComponents () {
		super.refSchemaComponents();
		_fk.ref();
		_fk.refColumns();
	}

	public Column[] getColumns () {
		return _fk.getColumns();
	}

	public Object getDataStoreValue (Object val) {
		return getTypeMapping().getDataStoreValue(val,
			_fk.getPrimaryKeyColumns());
	}

	public void appendIsNull (SQLBuffer sql, Select sel, Joins joins) {
		if (_inverse == INVERSE_NONE) {
			joins = join(joins);
			if (_fk.getColumns().length == 0)
				sql.append("1 <> 1"); // gracefully handle true is null
			else
				sql.append(sel.getColumnAlias(_fk.getColumns()[0], joins))
					.append(" IS ").appendValue(null, _fk.getColumns()[0]);
		} else
			checkInverseNull(sql, sel, joins, true);
	}

	public void appendIsNotNull (SQLBuffer sql, Select sel, Joins joins) {
		if (_inverse == INVERSE_NONE) {
			joins = join(joins);
			if (_fk.getColumns().length == 0)
				sql.append("1 = 1"); // gracefully handle is not null is true
			else
				sql.append(sel.getColumnAlias(_fk.getColumns()[0], joins))
					.append(" IS NOT ").appendValue(null, _fk.getColumns()[0]);
		} else
			checkInverseNull(sql, sel, joins, false);
	}

	/**
	 * Generate a null check on the remote inverse row.
	 */
	private void checkInverseNull (SQLBuffer sql, Select sel,
		Joins joins, boolean empty) {
		DBDictionary dict = getDBDictionary();
		// Throws when the dictionary lacks subselects, because the inverse null test is a
		// correlated COUNT subquery.
		dict.assertSupport(dict.supportsSubselect, "SupportsSubselect");
		if (empty)
			sql.append("0 = ");
		else
			sql.append("0 < ");
		String fullTable = dict.getFullName(getTable(), false);
		sql.append("(SELECT COUNT(*) FROM ").append(fullTable).append(" WHERE ");

		Column[] cols = getRefForeignKey().getColumns();
		Column[] pks = getRefForeignKey().getPrimaryKeyColumns();
		// Shared across the three loops so that " AND " is placed only between terms, whichever
		// loops contribute. For example, one join column plus one constant gives "c = x AND k =
		// 5".
		int count = 0;
		for (int i = 0; i < cols.length; i++, count++) {
			if (count > 0)
				sql.append(" AND ");
			sql.append(fullTable).append(".").append(cols[i]).append
				(" = ").append(sel.getColumnAlias(pks[i], joins));
		}
		cols = getRefForeignKey().getConstantColumns();
		for (int i = 0; i < cols.length; i++, count++) {
			if (count > 0)
				sql.append(" AND ");
			sql.append(fullTable).append(".").append(cols[i]).append
				(" = ").appendValue(getRefForeignKey().
				getConstant(cols[i]), cols[i]);
		}
		pks = getRefForeignKey().getConstantPrimaryKeyColumns();
		for (int i = 0; i < pks.length; i++, count++) {
			if (count > 0)
				sql.append(" AND ");
			sql.append(sel.getColumnAlias(pks[i], joins)).append
				(" = ").appendValue
				(getRefForeignKey().getPrimaryKeyConstant(pks[i]), pks[i]);
		}
		sql.append(")");
	}

	public Joins join (Joins joins) {
		if (_inverse == INVERSE_NONE)
			return super.join(joins, false);
		else
			return joins.joinRelation(getName(), getRefForeignKey(),
				true, false);
	}

	public Joins joinRelation (Joins joins) {
		if (_inverse == INVERSE_NONE)
			return joins.joinRelation(getName(), _fk, false, false);
		return joins;
	}

	public boolean supportsSelect (Select sel, int type, KodoStateManager sm,
		JDBCStoreManager store, JDBCFetchConfiguration fetch) {
		if (super.supportsSelect(sel, type, sm, store, fetch))
			return true;
		if (type == 4)
			return true;
		// Beyond what the superclass allows, only type 4 is always accepted, and types 0 and 1 are
		// accepted with further checks; type 1 also needs the dictionary to outer join over the
		// key in use.
		if (type != 1 && type != 0)
			return false;

		// check out join type
		if (type == 1) {
			ForeignKey fk = (_inverse == INVERSE_NONE) ? _fk
				: getRefForeignKey();
			if (!getDBDictionary().canOuterJoin(sel.getJoinSyntax(), fk))
				return false;
		}

		// check to see if there's a cached instance
		if (sm == null)
			return true;
		Object oid = sm.getIntermediate(getIndex());
		// Selecting is skipped when the related object is already cached under the stored
		// intermediate id.
		return oid == null || sm.getPersistenceManager().
			getCachedObjectById(oid) == null;
	}

	public int selectEagerJoin (Select sel, KodoStateManager sm,
		JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode) {
		// Class criteria choose subclass mode 1 instead of 3 for the eager select; load without a
		// result uses the same choice.
		int subs = (_clsCriteria) ? 1 : 3;
		sel.select(getTypeMapping(), subs, store, fetch, 1,
			eagerJoin(sel.newJoins()));
		return 0;
	}

	public int select (Select sel, KodoStateManager sm,
		JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode) {
		// if inverse info is not in our own columns we have nothing to select;
		// if we have an intermediate no need to load
		if (_inverse != INVERSE_NONE || sm != null && sm.
			getIntermediate(getIndex()) != null)
			return -1;

		// only select the columns when the foreign key does not
		// already serve as the related object id
		if (_fkOid == -1)
			_fkOid = Mappings.isForeignKeyObjectId(getTypeMapping(),
				_fk);
		if (_fkOid != Mappings.FKOID_ALL)
			return -1;

		// this strategy uses the same columns as the join
		sel.select(_fk.getColumns(), super.getRefJoins(sel));
		return 0;
	}

	/**
	 * Return the proper joins for the eager join type.
	 */
	private Joins eagerJoin (Joins joins) {
		ForeignKey fk;
		boolean inverse;
		if (_inverse == INVERSE_NONE) {
			fk = _fk;
			inverse = false;
			joins = join(joins);
		} else {
			fk = getRefForeignKey();
			inverse = true;
		}

		if (getNullValue() != 2)
			return joins.outerJoinRelation(getName(), fk, inverse, false);
		return joins.joinRelation(getName(), fk, inverse, false);
	}

	public void loadEagerJoin (KodoStateManager sm, JDBCStoreManager store,
		JDBCFetchConfiguration fetch, Result res) throws SQLException {
		sm.storeObject(getIndex(), res.load(getTypeMapping(), store, fetch,
			eagerJoin(res.newJoins())));
	}

	public void load (KodoStateManager sm, JDBCStoreManager store,
		JDBCFetchConfiguration fetch, Result res)
		throws SQLException {
		// if inverse info is externally mapped we have no info here;
		// if we have an intermediate no need to load
		if (_inverse != INVERSE_NONE)
			return;

		if (sm != null && sm.getIntermediate(getIndex()) != null)
			return;

		// only load from the columns when the foreign key does not
		// already serve as the related object id
		if (_fkOid == -1)
			_fkOid = Mappings.isForeignKeyObjectId(getTypeMapping(),
				_fk);
		if (_fkOid != Mappings.FKOID_ALL)
			return;

		// load primary key from join columns if possible
		Column[] cols = _fk.getColumns();
		boolean selected = true;
		// Stops at the first join column missing from the result. A partial id is never built; the
		// field is left unloaded instead.
		for (int i = 0; selected && i < cols.length; i++)
			selected = res.contains(cols[i]);
		if (!selected)
			return;

		// load relation from columns
		ClassMapping relMapping = getTypeMapping();
		Object oid = relMapping.getObjectId(store, res, _fk, null);
		// A null id means the foreign key was null, so the field is stored as null right away;
		// otherwise only the id is kept, and the object is fetched later by the other load method.
		if (oid == null)
			sm.storeObject(getIndex(), null);
		else
			sm.setIntermediate(getIndex(), oid);
	}

	public void load (KodoStateManager sm, JDBCStoreManager store,
		JDBCFetchConfiguration fetch)
		throws SQLException {
		// load directly by oid if it is in the intermediate
		if (_fkOid == -1)
			_fkOid = Mappings.isForeignKeyObjectId(getTypeMapping(),
				_fk);
		if (_fkOid == Mappings.FKOID_ALL) {
			Object oid = sm.getIntermediate(getIndex());
			if (oid != null) {
				Object val = store.load(oid, fetch);
				// The id points at a row that no longer exists; the configured orphaned key action
				// decides the value stored.
				if (val == null) {
					OrphanedKeyAction action = store.getConfiguration()
						.getOrphanedKeyActionInstance();
					val = action.orphan(oid, sm, this);
				}

				sm.storeObject(getIndex(), val);
				return;
			}
		}

		// select the related object directly; joins necessary
		Select sel = new Select(store.getConfiguration());
		super.wherePrimaryKey(sel, sm);
    Joins joins = null;
		// Joins stay null for inverse mappings, so the select runs against the related table
		// directly.
		if (_inverse == INVERSE_NONE)
			joins = sel.newJoins().joinRelation(getName(), _fk, false, false);

		int subs = (_clsCriteria) ? 1 : 3;
		sel.select(getTypeMapping(), subs, store, fetch, 1, joins);

		Result res = sel.execute(store, fetch);
		try {
			Object val = null;
			if (res.next())
				val = res.load(getTypeMapping(), store, fetch, joins);
			sm.storeObject(getIndex(), val);
		} finally {
			// Closed in finally so the result is released even when loading throws.
			res.close();
		}
	}

	public Object loadProjection(JDBCStoreManager store,
		JDBCFetchConfiguration fetch, Result res, Joins joins)
		throws SQLException {
		throw new FatalInternalException();
	}

	public Object loadKeyProjection(JDBCStoreManager store,
		JDBCFetchConfiguration fetch, Result res, Joins joins)
		throws SQLException {
		throw new FatalInternalException();
	}

	public void insert (KodoStateManager sm, RowManager rm)
		throws SQLException {
		// if the inverse field owns the relation, there is nothing to do
		if (_inverse == INVERSE_FIELD)
			return;
		ClassMapping relMapping = getTypeMapping();

		// if there is an inverse through columns, we need to
		// update those columns on the remote object
		if (_inverse == INVERSE_COLUMNS) {
			updateInverse(sm, rm, sm, relMapping);
			return;
		}

		// if there is no inverse at all, we need to update the join
		// columns
		KodoPersistenceManagerSPI pm =
			(KodoPersistenceManagerSPI) sm.getPersistenceManager();
		KodoStateManager relState = pm.getStateManager(sm.fetchObject
			(getIndex()));
		// Row action 1 is an insert; update uses 0 and delete uses 2. A null row means there is
		// nothing to write.
		Row row = super.getJoinedRow(rm, Row.ACTION_INSERT, sm, false);
		if (row != null)
			row.setForeignKey(_fk, relState);
	}

	public void update (KodoStateManager sm, RowManager rm)
		throws SQLException {
		// if the inverse field owns the relation, there is nothing to do
		if (_inverse == INVERSE_FIELD)
			return;
		ClassMapping relMapping = getTypeMapping();

		// if there is an inverse through columns, we need to
		// nullout the old reference, and update the new reference
		if (_inverse == INVERSE_COLUMNS) {
			// if the inverse columns are nullable, we need to first
			// remove the reference on any inverse object that has the
			// new related object as it's one to one
			if (canNullInverseColumns())
				nullInverse(sm, rm, relMapping);

			// update new reference
			updateInverse(sm, rm, sm, relMapping);
			return;
		}

		// if there is no inverse at all, we need to update the join
		// columns
		KodoPersistenceManagerSPI pm =
			(KodoPersistenceManagerSPI) sm.getPersistenceManager();
		KodoStateManager relState = pm.getStateManager(sm.fetchObject
			(getIndex()));
		Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, false);
		if (row != null)
			row.setForeignKey(_fk, relState);
	}

	public void delete (KodoStateManager sm, RowManager rm)
		throws SQLException {
		// if the inverse field owns the relation, there is nothing to do
		if (_inverse == INVERSE_FIELD)
			return;
		ClassMapping relMapping = getTypeMapping();

		// if there is an inverse through columns, we need to check
		// and see if the inverse columns are nullable and if so
		// null out the related object's reference
		if (_inverse == INVERSE_COLUMNS) {
			if (canNullInverseColumns()) {
				// When the field is not loaded the related object is unknown, so every row
				// pointing at this one is cleared by a bulk update instead.
				if (!sm.getLoaded().get(getIndex()))
					nullInverse(sm, rm, relMapping);
				else
					updateInverse(sm, rm, null, relMapping);
			}
			return;
		}

		// if there is no inverse at all, we need to remove the join
		// columns, and do any related object cascades
		super.delete(sm, rm);
		// Delete action 2 on the key puts the related object in the joined delete row.
		if (_fk.getDeleteAction() == ForeignKey.ACTION_EXCEPTION) {
			KodoPersistenceManagerSPI pm =
				(KodoPersistenceManagerSPI) sm.getPersistenceManager();
			KodoStateManager relState = pm.getStateManager(sm.fetchObject
				(getIndex()));
			if (relState != null) {
				Row row = super.getJoinedRow(rm, Row.ACTION_DELETE, sm,
					false);
				row.setForeignKey(_fk, relState);
			}
		}
	}

	public void nullEmbedded (KodoStateManager sm, RowManager rm)
		throws SQLException {
		// if there's no real inverse, null out our relation foreign key
		// columns
		if (_inverse == INVERSE_NONE) {
			Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm,
				true);
			if (row != null)
				row.setForeignKey(_fk, null);
		}
		// if there is any other kind of inverse, the inverse object will
		// be doing the null check
	}

	public void deleteEmbedded (KodoStateManager sm, RowManager rm)
		throws SQLException {
		// if there is no inverse, we need to do a complete deletion
		// of the joined row, otherwise leave the related object by itself
		if (_inverse == INVERSE_NONE)
			super.delete(sm, rm);
	}

	/**
	 * Set our inverse column(s) on the given relation to null.
	 */
	private void nullInverse (KodoStateManager sm, RowManager rm,
		ClassMapping relMapping) throws SQLException {
		Row row = rm.getAllRows(relMapping.getTable(),
			Row.ACTION_UPDATE);
		super.setRefForeignKey(null, row);
		// Restricts the bulk null update to rows whose inverse columns point at this instance.
		super.whereRefForeignKey(sm, row);
		rm.flushAllRows(row);
	}

	/**
	 * Update our inverse columns using the given state.
	 */
	private void updateInverse (KodoStateManager sm, RowManager rm,
		KodoStateManager refState, ClassMapping relMapping)
		throws SQLException {
		KodoPersistenceManagerSPI pm =
			(KodoPersistenceManagerSPI) sm.getPersistenceManager();
		KodoStateManager inverseState = pm.getStateManager(sm.fetchObject
			(getIndex()));

		// all these operations can't be done if there is no related object
		if (inverseState == null || inverseState.isDeleted())
			return;

		int action = 0;

		// if the related object is new and we have not yet inserted
		// it, set the values as part of its insert
		if (inverseState.isNew() && !inverseState.isFlushed())
			action = 1;

		// get the row and set joins
		Row row = rm.getRow(relMapping.getTable(), action, inverseState, true);
		if (action == 0)
			row.wherePrimaryKey(inverseState);
		super.setRefForeignKey(refState, row);
	}

	/**
	 * Return whether the inverse mapping has columns we can null out on
	 * this row.
	 */
	private boolean canNullInverseColumns () {
		// don't null out columns if we don't own them, or if the columns have
		// not-null constraints, defaults or a raised priority
		if (getInverseOwner() != null)
			return false;

		// check columns
		Column[] cols = getRefForeignKey().getColumns();
		for (int i = 0; i < cols.length; i++)
			if (cols[i].isNotNull() || cols[i].getDefault() != null
				|| cols[i].getPriority() > 20)
				return false;

		return true;
	}
}
