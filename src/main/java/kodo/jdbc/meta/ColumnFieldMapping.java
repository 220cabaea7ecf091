/*
 * Maps a single-valued field onto one column of the owning mapping's table, so the value travels
 * with the owner's row. map() creates that column and applies primary-key, auto-increment and SQL
 * type settings, while fromMappingInfo() finds and validates an existing column named by the
 * column attribute. insert and update fetch the joined owner row from the RowManager and hand it
 * to the abstract update(sm, row) of a subclass, which can call checkNull to decide what a null
 * value becomes. Nulling an embedded owner writes NULL, or a zero value when the column is
 * not-null.
 */
package kodo.jdbc.meta;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * <p>Field mapping that stores its value in the same table that the owning
 * mapping is stored in.</p>
 *
 * @nojavadoc
 */
public abstract class ColumnFieldMapping
    extends ReferenceFieldMapping {

    // dummy object conveying that setting the value would be harmful
    public static final Object DO_NOT_SET = new Object();

    /**
     * Shared boxed zeros returned by checkNull in place of null; the wrapper types are immutable,
     * so one instance per type suffices.
     */
    private static final Byte ZERO_BYTE = new Byte((byte) 0);
    private static final Character ZERO_CHAR = new Character((char) 0);
    private static final Double ZERO_DOUBLE = new Double(0D);
    private static final Float ZERO_FLOAT = new Float(0F);
    private static final Integer ZERO_INT = new Integer(0);
    private static final Long ZERO_LONG = new Long(0L);
    private static final Short ZERO_SHORT = new Short((short) 0);
    private static final BigDecimal ZERO_BIGDECIMAL =
        new BigDecimal(0D);

    /**
     * Mapping-info attribute key holding the data column's name.
     */
    static final String ATTR_COL = "column";

    /**
     * One-element array so the column can be passed to Mappings.checkIndex and returned directly
     * by getColumns.
     */
    private final Column[] _dataColumn = new Column[1];
    private int _type = Integer.MAX_VALUE;

    /**
     * Constructor.
     */ 
    public ColumnFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The data column.
     */
    public Column getColumn() {
        return _dataColumn[0];
    }

    /**
     * The data column.
     */
    public void setColumn(Column col) {
        _dataColumn[0] = col;
    }

    /**
     * Defaults to the field's own type code; being protected, a subclass can return a different
     * code to change how values are typed.
     */
    protected int getDataStoreTypeCode() {
        return getTypeCode();
    }

    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        int type = getJDBCTypeCode();

        // A JDBC type code other than Types.OTHER is used, mapped through the dictionary's
        // preferred type; only with Types.OTHER is the type derived from the data store type code
        // and whether the size is -1.
        if (Types.OTHER != type)
            return dict.getPreferredType(type);

        return dict.getJDBCType(getDataStoreTypeCode(), getSize() == -1);
    }

    /**
     * Update the given row with the field's current value.
     */ 
    protected abstract void update(KodoStateManager sm, Row row)
        throws SQLException;

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        info.addAttribute(ATTR_COL, _dataColumn[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt, false);

        // get and validate the value column
        Table table = getTable();
        String colName = info.getAttribute(ATTR_COL);
        Column col = table.getColumn(colName);
        // A missing column and an incompatible one raise different errors; the second reports the
        // expected and actual JDBC type names plus the column and table names.
        if (col == null)
            throw Mappings.invalidMapping("no-val-col", this, 
                (columnFieldMappingClass == null) ? 
                (columnFieldMappingClass =
                    loadClass("kodo.jdbc.meta.ColumnFieldMapping"))
                : columnFieldMappingClass, new Object[]{colName, table.getName()});
        if (!col.isCompatible(getJDBCType(), getSize())) {
            throw Mappings.invalidMapping("bad-val-col", this,
                (columnFieldMappingClass == null) ?
                (columnFieldMappingClass =
                    loadClass("kodo.jdbc.meta.ColumnFieldMapping"))
                : columnFieldMappingClass
                , new Object[]{Schemas.getJDBCName(getJDBCType()),
                    Schemas.getJDBCName(col.getType()), colName, table.getName()});
        }

        // set PK, ai, and unique
        if (isPrimaryKey() && table.getPrimaryKey().isLogical())
            table.getPrimaryKey().addColumn(col);
        if (isAutoIncrement())
            col.setAutoIncrement(true);

        // By now the column may already have joined a logical primary key and been marked
        // auto-increment; it is stored on the field only after both checks passed.
        setColumn(col);

        // check index and uniquety
        if (adapt)
        {
            // Index checks and the SQL type name apply only in adapt mode, so a non-adapting read
            // leaves the existing column definition as found.
            Mappings.checkIndex(this, getName(), getIndexed(), _dataColumn,
                Mappings.DEFAULT);
            if (getSQLType() != null)
                col.setTypeName(getSQLType());
        }
    }

    public void addMappingInfoAttributes(Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_COL);
    }

    public boolean map() {
        // The column is created in the owner table under the field's name, with the JDBC type and
        // size worked out above.
        setColumn(Mappings.createColumn(this, getName(), getJDBCType(),
            getSize(), assertTable(getOwnerTable())));
        // Unlike fromMappingInfo, the column joins the primary key whenever the field is a primary
        // key, without checking whether the key is logical.
        if (isPrimaryKey())
            getTable().getPrimaryKey().addColumn(_dataColumn[0]);
        if (isAutoIncrement())
            _dataColumn[0].setAutoIncrement(true);
        if (getSQLType() != null)
            _dataColumn[0].setTypeName(getSQLType());

        // check index and uniquety
        Mappings.checkIndex(this, getName(), getIndexed(), _dataColumn,
            Mappings.FALSE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        _dataColumn[0].ref();
    }

    public Column[] getColumns() {
        return _dataColumn;
    }

    public void appendIsNull(SQLBuffer sql, Select sel, Joins joins) {
        // The alias is resolved through this field's joins so the test applies to the table
        // instance that actually holds the column.
        joins = join(joins);
        sql.append(sel.getColumnAlias(_dataColumn[0], joins)).
            append(" IS ").appendValue(null, _dataColumn[0]);
    }

    public void appendIsNotNull(SQLBuffer sql, Select sel, Joins joins) {
        joins = join(joins);
        sql.append(sel.getColumnAlias(_dataColumn[0], joins)).
            append(" IS NOT ").appendValue(null, _dataColumn[0]);
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        // The column is selected through the parent's reference joins rather than through join().
        sel.select(getColumn(), super.getRefJoins(sel));
        return 1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // the field is stored in the same row as everything else
    }

    public Joins join(Joins joins) {
        return super.join(joins, false);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // getJoinedRow can return null, and then nothing is written; otherwise the subclass's
        // update(sm, row) fills in the value.
        Row row = super.getJoinedRow(rm, Row.ACTION_INSERT, sm, false);
        if (row != null)
            update(sm, row);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, false);
        if (row != null)
            update(sm, row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, true);
        if (row == null)
            return;

        // A nullable column simply receives NULL; only a not-null column needs a substitute.
        if (!_dataColumn[0].isNotNull())
            row.setNull(_dataColumn[0]);
        else {
            // not-null column: write the primitive's zero value
            switch (getDataStoreTypeCode()) {
                case 0:
                    row.setBoolean(_dataColumn[0], false);
                    break;
                case 1:
                    row.setByte(_dataColumn[0], (byte) 0);
                    break;
                case 2:
                    row.setChar(_dataColumn[0], (char) 0);
                    break;
                case 3:
                    row.setDouble(_dataColumn[0], 0D);
                    break;
                case 4:
                    row.setFloat(_dataColumn[0], 0F);
                    break;
                case 5:
                    row.setInt(_dataColumn[0], 0);
                    break;
                case 6:
                    row.setLong(_dataColumn[0], 0L);
                    break;
                case 8:
                    row.setShort(_dataColumn[0], (short) 0);
                    break;
                // Codes not listed fall back to setNull even though the column is not-null.
                default:
                    row.setNull(_dataColumn[0]);
                    break;
            }
        }
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Deleting an embedded owner needs nothing beyond the normal delete.
        delete(sm, rm);
    }

    /**
     * Returns a non-null val unchanged; for null it chooses between the DO_NOT_SET marker, null
     * itself and a zero-like value.
     */
    protected Object checkNull(Row row, Object val) {
        if (val != null)
            return val;

        // on insert, don't explicitly set null into a column that has a
        // default value
        if (row.getAction() == Row.ACTION_INSERT && 
            _dataColumn[0].getDefault() != null && 
            getNullValue() != 0)
            return DO_NOT_SET;

        // val is null from here on; any null-value setting other than 1 keeps it null, e.g.
        // setting 0 on an insert into a column with a default reaches this point and returns null.
        if (getNullValue() != 1)
            return val;

        // With setting 1, each listed type code yields a zero or empty value, e.g. code 21 gives
        // the shared Integer zero and code 9 an empty string; unlisted codes still return null.
        switch (getDataStoreTypeCode()) {
            case 7:
            case 24:
                return ZERO_BIGDECIMAL;
            case 9:
                return "";
            case 16:
                return Boolean.FALSE;
            case 17:
                return ZERO_BYTE;
            case 18:
                return ZERO_CHAR;
            case 19:
                return ZERO_DOUBLE;
            case 20:
                return ZERO_FLOAT;
            case 21:
                return ZERO_INT;
            case 22:
                return ZERO_LONG;
            case 23:
                return ZERO_SHORT;
            case 25:
                return BigInteger.ZERO;
            default:
                return val;
        }
    }

    static Class columnFieldMappingClass;
    
    /**
     * Converts a missing class into NoClassDefFoundError, so the lazily cached class field is
     * never assigned null.
     */
    static Class loadClass(String className){
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
