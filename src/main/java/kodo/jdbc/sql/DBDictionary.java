package kodo.jdbc.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.Table;
import kodo.util.UnsupportedOptionException;

import serp.util.Localizer;

/**
 * <p>Generic database dictionary: type names, valid names, DDL, select
 * syntax and value binding. Subclasses adapt it to one database. The
 * public fields are properties settable through the DBDictionary
 * plugin string.</p>
 *
 * @nojavadoc
 */
public class DBDictionary {

    /**
     * Messages come from the localized resources of this package.
     */
    private static final Localizer _loc = Localizer.forPackage
        (DBDictionary.class);

    /**
     * Join syntaxes: SQL92 joins, joins in the where clause, or the
     * database's own outer join syntax.
     */
    public static final int SYNTAX_SQL92 = 0;
    public static final int SYNTAX_TRADITIONAL = 1;
    public static final int SYNTAX_DATABASE = 2;

    /**
     * Where the select range goes: after the whole select, or directly
     * after SELECT.
     */
    public static final int RANGE_POST_SELECT = 0;
    public static final int RANGE_PRE_DISTINCT = 1;

    /**
     * Shown by toString and named in every unsupported-feature message.
     */
    public String platform = "Generic";
    public int batchLimit = 100;
    public int batchParameterLimit = -1;
    public int maxCharacterFieldLength = 255;
    public int maxTableNameLength = 30;
    public int maxColumnNameLength = 30;
    public int maxConstraintNameLength = 30;
    public int maxIndexNameLength = 30;
    public int datePrecision = 1000000;
    public boolean storeCharsAsNumbers = true;
    public boolean supportsSubselect = true;
    public boolean supportsForeignKeys = true;
    public boolean supportsDeferredConstraints = true;
    public boolean supportsSelectForUpdate = true;
    public boolean supportsSelectStartIndex = false;
    public boolean supportsSelectEndIndex = false;
    public boolean useSchemaName = true;
    public int rangePosition = RANGE_POST_SELECT;
    public String forUpdateClause = "FOR UPDATE";
    public String autoIncrementClause = null;
    public String lastGeneratedKeyQuery = null;
    public String tableType = null;
    /**
     * Checked case-insensitively by makeNameValid, which appends "0" to any match, so ORDER
     * becomes ORDER0.
     */
    public String reservedWords = "ADD,ALL,ALTER,AND,ANY,AS,ASC,AVG,BETWEEN,"
        + "BY,CALL,CASE,CAST,CHECK,COLUMN,CONSTRAINT,CONVERT,COUNT,CREATE,"
        + "CROSS,CURRENT,DEFAULT,DELETE,DESC,DISTINCT,DROP,ELSE,END,EXISTS,"
        + "FALSE,FOR,FOREIGN,FROM,FULL,GRANT,GROUP,HAVING,IN,INDEX,INNER,"
        + "INSERT,INTO,IS,JOIN,KEY,LEFT,LIKE,MAX,MIN,NOT,NULL,ON,OR,ORDER,"
        + "OUTER,POSITION,PRIMARY,REFERENCES,RIGHT,SELECT,SET,SOME,SUM,TABLE,"
        + "THEN,TO,TRUE,UNION,UNIQUE,UPDATE,USER,VALUE,VALUES,WHEN,WHERE,WITH";
    /**
     * A comma-separated list; the empty default means every sized type gets its size.
     */
    public String fixedSizeTypeNames = "";

    public String bitTypeName = "BIT";
    public String booleanTypeName = "BIT";
    public String tinyintTypeName = "TINYINT";
    public String smallintTypeName = "SMALLINT";
    public String integerTypeName = "INTEGER";
    public String bigintTypeName = "BIGINT";
    public String floatTypeName = "FLOAT";
    public String realTypeName = "REAL";
    public String doubleTypeName = "DOUBLE";
    public String numericTypeName = "NUMERIC";
    public String decimalTypeName = "DECIMAL";
    public String charTypeName = "CHAR";
    public String varcharTypeName = "VARCHAR";
    public String longVarcharTypeName = "LONGVARCHAR";
    public String clobTypeName = "CLOB";
    public String dateTypeName = "DATE";
    public String timeTypeName = "TIME";
    public String timestampTypeName = "TIMESTAMP";
    public String binaryTypeName = "BINARY";
    public String varbinaryTypeName = "VARBINARY";
    public String longVarbinaryTypeName = "LONGVARBINARY";
    public String blobTypeName = "BLOB";
    public String otherTypeName = "OTHER";
    public String javaObjectTypeName = "JAVA_OBJECT";

    /**
     * Called with a connection once the properties are set; reads the
     * name length limits of the database.
     */
    public void connectedConfiguration(Connection conn)
        throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        // JDBC reports zero when there is no limit or it is unknown, so the configured default is
        // kept then.
        if (meta.getMaxTableNameLength() > 0)
            maxTableNameLength = meta.getMaxTableNameLength();
        if (meta.getMaxColumnNameLength() > 0)
            maxColumnNameLength = meta.getMaxColumnNameLength();
    }

    /**
     * Let the dictionary substitute its own mapping factory.
     */
    public MappingFactory replaceMappingFactory(MappingFactory factory) {
        return factory;
    }

    /**
     * Throw an exception naming the property if the feature is missing.
     */
    public void assertSupport(boolean feature, String property) {
        // A missing feature always throws; there is no silent fallback.
        if (!feature)
            throw new UnsupportedOptionException(_loc.get("feature-not-supported",
                platform, property));
    }

    /**
     * Whether the given join syntax can express an outer join along the
     * given foreign key.
     */
    public boolean canOuterJoin(int syntax, ForeignKey fk) {
        // Where-clause joins cannot express an outer join; the key is not consulted here.
        return syntax != SYNTAX_TRADITIONAL;
    }

    ////////////////
    // Type mapping
    ////////////////

    /**
     * The JDBC type to store a field of the given type code in, as
     * numbered by the field metadata; <code>large</code> asks for an
     * unlimited size.
     */
    public int getJDBCType(int typeCode, boolean large) {
        // Each code pair must stay in step with the cases of getTyped and setTyped, or values are
        // written as one type and read as another.
        int type;
        switch (typeCode) {
            case 0:
            case 16:
                type = Types.BIT;
                break;
            case 1:
            case 17:
                type = Types.TINYINT;
                break;
            case 2:
            case 18:
                // Follows the same flag as setChar and getChar, so the column type matches how the
                // value is bound.
                type = (storeCharsAsNumbers) ? Types.INTEGER : Types.CHAR;
                break;
            case 3:
            case 19:
                type = Types.DOUBLE;
                break;
            case 4:
            case 20:
                type = Types.REAL;
                break;
            case 5:
            case 21:
                type = Types.INTEGER;
                break;
            case 6:
            case 22:
                type = Types.BIGINT;
                break;
            case 8:
            case 23:
                type = Types.SMALLINT;
                break;
            case 7:
            case 24:
            case 25:
                type = Types.NUMERIC;
                break;
            case 9:
            case 26:
            case 27:
                // Codes 26 and 27 share this case, so they also become CLOB when large.
                type = (large) ? Types.CLOB : Types.VARCHAR;
                break;
            case 14:
                type = Types.TIMESTAMP;
                break;
            case 15:
                type = Types.OTHER;
                break;
            default:
                type = Types.BLOB;
        }
        // Runs the result through getPreferredType so a subclass substitution applies to every
        // mapped type.
        return getPreferredType(type);
    }

    /**
     * The type this database uses in place of the given one.
     */
    public int getPreferredType(int type) {
        return type;
    }

    /**
     * The database type name of the column, without size.
     */
    public String getTypeName(Column col) {
        // An explicit type name on the column always wins over the dictionary's names.
        if (col.getTypeName() != null)
            return col.getTypeName();
        switch (col.getType()) {
            case Types.BIT:
                return bitTypeName;
            case Types.BOOLEAN:
                return booleanTypeName;
            case Types.TINYINT:
                return tinyintTypeName;
            case Types.SMALLINT:
                return smallintTypeName;
            case Types.INTEGER:
                return integerTypeName;
            case Types.BIGINT:
                return bigintTypeName;
            case Types.FLOAT:
                return floatTypeName;
            case Types.REAL:
                return realTypeName;
            case Types.DOUBLE:
                return doubleTypeName;
            case Types.NUMERIC:
                return numericTypeName;
            case Types.DECIMAL:
                return decimalTypeName;
            case Types.CHAR:
                return charTypeName;
            case Types.VARCHAR:
                return varcharTypeName;
            case Types.LONGVARCHAR:
                return longVarcharTypeName;
            case Types.CLOB:
                return clobTypeName;
            case Types.DATE:
                return dateTypeName;
            case Types.TIME:
                return timeTypeName;
            case Types.TIMESTAMP:
                return timestampTypeName;
            case Types.BINARY:
                return binaryTypeName;
            case Types.VARBINARY:
                return varbinaryTypeName;
            case Types.LONGVARBINARY:
                return longVarbinaryTypeName;
            case Types.BLOB:
                return blobTypeName;
            case Types.JAVA_OBJECT:
                return javaObjectTypeName;
            default:
                return otherTypeName;
        }
    }

    /**
     * The type name with the size, if the type takes one.
     */
    protected String getSizedTypeName(Column col) {
        String name = getTypeName(col);
        // A name that already has parentheses carries its own size and is returned unchanged.
        if (name.indexOf('(') != -1 || isFixedSize(name))
            return name;
        switch (col.getType()) {
            case Types.CHAR:
            case Types.VARCHAR:
                // An unsized CHAR or VARCHAR gets the default length, for example VARCHAR(255).
                int size = (col.getSize() > 0) ? col.getSize()
                    : maxCharacterFieldLength;
                return name + "(" + size + ")";
            case Types.BINARY:
            case Types.VARBINARY:
                return (col.getSize() > 0) ? name + "(" + col.getSize() + ")"
                    : name;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Without a size, NUMERIC stays bare; size 10 with 2 decimal digits gives
                // NUMERIC(10, 2).
                if (col.getSize() <= 0)
                    return name;
                return name + "(" + col.getSize() + ", "
                    + col.getDecimalDigits() + ")";
            default:
                return name;
        }
    }

    private boolean isFixedSize(String typeName) {
        return contains(fixedSizeTypeNames, typeName);
    }

    private static boolean contains(String list, String word) {
        // Entries are trimmed, so "MEMO, LONGBINARY" matches as well; an empty list matches
        // nothing.
        String[] words = list.split(",");
        for (int i = 0; i < words.length; i++)
            if (words[i].trim().equalsIgnoreCase(word))
                return true;
        return false;
    }

    /////////
    // Names
    /////////

    /**
     * The table name as used in SQL, or with its schema as recorded in
     * mappings when <code>logical</code>.
     */
    public String getFullName(Table table, boolean logical) {
        // Logical names always keep the schema; only SQL names honour useSchemaName.
        if (!logical && !useSchemaName)
            return table.getName();
        return table.getFullName();
    }

    public String getValidTableName(String name, Schema schema) {
        List taken = new ArrayList();
        // With no schema, no table name counts as taken.
        Table[] tables = (schema == null) ? new Table[0] : schema.getTables();
        for (int i = 0; i < tables.length; i++)
            taken.add(tables[i].getName());
        return makeNameValid(name, taken, maxTableNameLength);
    }

    public String getValidColumnName(String name, Table table) {
        List taken = new ArrayList();
        Column[] cols = table.getColumns();
        for (int i = 0; i < cols.length; i++)
            taken.add(cols[i].getName());
        return makeNameValid(name, taken, maxColumnNameLength);
    }

    public String getValidPrimaryKeyName(String name, Table table) {
        // The prefix also guarantees the name starts with a letter.
        return makeNameValid("P_" + name, constraintNames(table),
            maxConstraintNameLength);
    }

    public String getValidForeignKeyName(String name, Table table,
        Table toTable) {
        return makeNameValid("F_" + name, constraintNames(table),
            maxConstraintNameLength);
    }

    public String getValidIndexName(String name, Table table) {
        // the table's name keeps the index name unique in the database
        // when tables are mapped by separate runs
        return makeNameValid("I_" + table.getName() + "_" + name,
            constraintNames(table),
            maxIndexNameLength);
    }

    /**
     * The names of the constraints and indexes of all tables in the
     * given table's schema.
     */
    private static Collection constraintNames(Table table) {
        List taken = new ArrayList();
        // Names must be unique across the whole schema; without a schema only the given table's
        // own names are checked. Null names are collected but ignored by isTaken.
        Table[] tables = (table.getSchema() == null) ? new Table[]{ table }
            : table.getSchema().getTables();
        for (int i = 0; i < tables.length; i++) {
            if (tables[i].getPrimaryKey() != null)
                taken.add(tables[i].getPrimaryKey().getName());
            ForeignKey[] fks = tables[i].getForeignKeys();
            for (int j = 0; j < fks.length; j++)
                taken.add(fks[j].getName());
            Index[] idxs = tables[i].getIndexes();
            for (int j = 0; j < idxs.length; j++)
                taken.add(idxs[j].getName());
        }
        return taken;
    }

    /**
     * Turn the name into a valid identifier: only letters, digits and
     * underscores, starting with a letter, not a reserved word, at most
     * <code>max</code> characters and not among the taken names.
     */
    protected String makeNameValid(String name, Collection taken, int max) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Every other character is dropped: "2nd-col" becomes "2ndcol".
            if (Character.isLetterOrDigit(ch) || ch == '_')
                buf.append(ch);
        }
        // A leading digit or an empty result gets an N in front: "2ndcol" becomes "N2ndcol", and
        // "" becomes "N".
        if (buf.length() == 0 || !Character.isLetter(buf.charAt(0)))
            buf.insert(0, 'N');
        String valid = buf.toString();
        // The reserved-word check runs before truncation, so a name cut to max may still end up
        // being a reserved word.
        if (contains(reservedWords, valid))
            valid += "0";
        if (valid.length() > max)
            valid = valid.substring(0, max);
        String base = valid;
        // Numbered suffixes replace the tail so the length never exceeds max. With max 30 and a
        // taken 30-character base, try 1 keeps 29 characters plus "1", and try 10 keeps 28 plus
        // "10". The loop ends only when a free name is found.
        for (int i = 1; isTaken(taken, valid); i++) {
            String suffix = String.valueOf(i);
            valid = base.substring(0, Math.min(base.length(),
                max - suffix.length())) + suffix;
        }
        return valid;
    }

    private static boolean isTaken(Collection taken, String name) {
        for (Iterator itr = taken.iterator(); itr.hasNext();) {
            Object next = itr.next();
            // Names are compared case-insensitively, so "Name" collides with "NAME".
            if (next != null && name.equalsIgnoreCase(next.toString()))
                return true;
        }
        return false;
    }

    ///////
    // DDL
    ///////

    /**
     * The column as declared in CREATE TABLE or ADD COLUMN.
     */
    protected String getDeclareColumnSQL(Column col) {
        StringBuffer buf = new StringBuffer();
        buf.append(col.getName()).append(" ").append(getSizedTypeName(col));
        if (col.getDefault() != null)
            buf.append(" DEFAULT ").append(getDefaultSQL(col));
        if (col.isNotNull())
            buf.append(" NOT NULL");
        if (col.isAutoIncrement() && autoIncrementClause != null)
            buf.append(" ").append(autoIncrementClause);
        return buf.toString();
    }

    private static String getDefaultSQL(Column col) {
        String def = col.getDefault();
        switch (col.getType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                // Unquoted string defaults are quoted with inner quotes doubled: O'Neil becomes
                // 'O''Neil'. A default that already starts with a quote falls through and is used
                // as given.
                if (!def.startsWith("'"))
                    return "'" + def.replaceAll("'", "''") + "'";
            default:
                return def;
        }
    }

    private static String getColumnList(Column[] cols) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < cols.length; i++)
            buf.append((i == 0) ? "" : ", ").append(cols[i].getName());
        return buf.toString();
    }

    /**
     * CREATE TABLE, with the primary key unless it is logical.
     */
    public String[] getCreateTableSQL(Table table) {
        StringBuffer buf = new StringBuffer("CREATE TABLE ");
        buf.append(getFullName(table, false)).append(" (");
        Column[] cols = table.getColumns();
        for (int i = 0; i < cols.length; i++)
            buf.append((i == 0) ? "" : ", ").append(getDeclareColumnSQL
                (cols[i]));
        PrimaryKey pk = table.getPrimaryKey();
        // The key is declared inline; logical keys and keys without columns are left out of the
        // DDL.
        if (pk != null && !pk.isLogical() && pk.getColumns().length > 0)
            buf.append(", ").append(getPrimaryKeyConstraintSQL(pk));
        buf.append(")");
        if (tableType != null)
            buf.append(" ").append(tableType);
        return new String[]{ buf.toString() };
    }

    private static String getPrimaryKeyConstraintSQL(PrimaryKey pk) {
        String name = (pk.getName() == null) ? ""
            : "CONSTRAINT " + pk.getName() + " ";
        return name + "PRIMARY KEY (" + getColumnList(pk.getColumns()) + ")";
    }

    public String[] getDropTableSQL(Table table) {
        return new String[]{ "DROP TABLE " + getFullName(table, false) };
    }

    public String[] getAddColumnSQL(Column col) {
        return new String[]{ "ALTER TABLE " + getFullName(col.getTable(),
            false) + " ADD " + getDeclareColumnSQL(col) };
    }

    public String[] getDropColumnSQL(Column col) {
        return new String[]{ "ALTER TABLE " + getFullName(col.getTable(),
            false) + " DROP COLUMN " + col.getName() };
    }

    public String[] getAddPrimaryKeySQL(PrimaryKey pk) {
        // Nothing is created for a logical key or a key without columns, matching
        // getCreateTableSQL.
        if (pk.isLogical() || pk.getColumns().length == 0)
            return new String[0];
        return new String[]{ "ALTER TABLE " + getFullName(pk.getTable(),
            false) + " ADD " + getPrimaryKeyConstraintSQL(pk) };
    }

    public String[] getDropPrimaryKeySQL(PrimaryKey pk) {
        // An unnamed key cannot be dropped by name, so nothing is returned.
        if (pk.isLogical() || pk.getName() == null)
            return new String[0];
        return new String[]{ "ALTER TABLE " + getFullName(pk.getTable(),
            false) + " DROP CONSTRAINT " + pk.getName() };
    }

    /**
     * ADD FOREIGN KEY, for keys that are not logical and join only
     * columns.
     */
    public String[] getAddForeignKeySQL(ForeignKey fk) {
        // Keys that join constant values cannot be written as a constraint, so no SQL is produced
        // for them.
        if (!supportsForeignKeys || fk.isLogical()
            || fk.getColumns().length == 0
            || fk.getConstantColumns().length > 0
            || fk.getConstantPrimaryKeyColumns().length > 0)
            return new String[0];
        StringBuffer buf = new StringBuffer("ALTER TABLE ");
        buf.append(getFullName(fk.getTable(), false)).append(" ADD ");
        if (fk.getName() != null)
            buf.append("CONSTRAINT ").append(fk.getName()).append(" ");
        buf.append("FOREIGN KEY (").append(getColumnList(fk.getColumns())).
            append(") REFERENCES ").append(getFullName
            (fk.getPrimaryKeyTable(), false)).append(" (").
            append(getColumnList(fk.getPrimaryKeyColumns())).append(")");
        // Any other delete action appends nothing, leaving the database's default behaviour.
        switch (fk.getDeleteAction()) {
            case ForeignKey.ACTION_CASCADE:
                buf.append(" ON DELETE CASCADE");
                break;
            case ForeignKey.ACTION_NULL:
                buf.append(" ON DELETE SET NULL");
                break;
            case ForeignKey.ACTION_DEFAULT:
                buf.append(" ON DELETE SET DEFAULT");
                break;
        }
        // The deferred flag is dropped silently when the database cannot defer constraints.
        if (fk.isDeferred() && supportsDeferredConstraints)
            buf.append(" INITIALLY DEFERRED");
        return new String[]{ buf.toString() };
    }

    public String[] getDropForeignKeySQL(ForeignKey fk) {
        // Drops only named keys this dictionary would have created, so keys it skipped on add are
        // never dropped.
        if (fk.getName() == null || getAddForeignKeySQL(fk).length == 0)
            return new String[0];
        return new String[]{ "ALTER TABLE " + getFullName(fk.getTable(),
            false) + " DROP CONSTRAINT " + fk.getName() };
    }

    public String[] getCreateIndexSQL(Index idx) {
        // Unnamed or column-less indexes produce no SQL.
        if (idx.getName() == null || idx.getColumns().length == 0)
            return new String[0];
        return new String[]{ "CREATE " + (idx.isUnique() ? "UNIQUE " : "")
            + "INDEX " + idx.getName() + " ON " + getFullName
            (idx.getTable(), false) + " (" + getColumnList(idx.getColumns())
            + ")" };
    }

    public String[] getDropIndexSQL(Index idx) {
        if (idx.getName() == null)
            return new String[0];
        // Index names are schema-qualified under the same flag that governs table names.
        return new String[]{ "DROP INDEX " + ((useSchemaName)
            ? idx.getFullName() : idx.getName()) };
    }

    /**
     * Whether the named index is one the database made for itself, which
     * the schema leaves out.
     */
    public boolean isSystemIndex(String name, Table table) {
        return false;
    }

    //////////
    // Select
    //////////

    /**
     * Combine the parts into a select; <code>start</code> and
     * <code>end</code> give the range of rows wanted, end exclusive, with
     * Long.MAX_VALUE for no end. A range the dictionary cannot express is
     * left to the caller.
     */
    public SQLBuffer toSelect(SQLBuffer selects, SQLBuffer from,
        SQLBuffer where, SQLBuffer group, SQLBuffer having, SQLBuffer order,
        boolean distinct, boolean forUpdate, long start, long end) {
        SQLBuffer buf = new SQLBuffer(this).append("SELECT ");
        // Start 0 with end Long.MAX_VALUE means all rows. Start 10 with end 20 asks for rows 10 to
        // 19.
        boolean range = start != 0 || end != Long.MAX_VALUE;
        // Pre-distinct databases put the range right after SELECT, ahead of DISTINCT.
        if (range && rangePosition == RANGE_PRE_DISTINCT)
            appendSelectRange(buf, start, end);
        if (distinct)
            buf.append("DISTINCT ");
        buf.append(selects).append(" FROM ").append(from);
        // Null and empty clauses are both skipped, so callers may pass either.
        if (where != null && !where.isEmpty())
            buf.append(" WHERE ").append(where);
        if (group != null && !group.isEmpty())
            buf.append(" GROUP BY ").append(group);
        if (having != null && !having.isEmpty())
            buf.append(" HAVING ").append(having);
        if (order != null && !order.isEmpty())
            buf.append(" ORDER BY ").append(order);
        // Post-select ranges follow ORDER BY so they apply to the sorted rows.
        if (range && rangePosition == RANGE_POST_SELECT)
            appendSelectRange(buf, start, end);
        // The lock clause always goes last, after any range.
        if (forUpdate && supportsSelectForUpdate && forUpdateClause != null)
            buf.append(" ").append(forUpdateClause);
        return buf;
    }

    /**
     * Append the database's syntax for a range of rows; nothing unless
     * the dictionary supports ranges.
     */
    protected void appendSelectRange(SQLBuffer buf, long start, long end) {
    }

    ////////////////////
    // Generated values
    ////////////////////

    /**
     * The value the database generated for the auto-increment column in
     * the last insert on the connection.
     */
    public long getGeneratedKey(Column col, Connection conn)
        throws SQLException {
        if (lastGeneratedKeyQuery == null)
            throw new UnsupportedOptionException(_loc.get
                ("feature-not-supported", platform, "LastGeneratedKeyQuery"));
        // {0} becomes the table name and {1} the column name. MessageFormat treats single quotes
        // as escapes, so literal quotes in the query must be doubled.
        String sql = MessageFormat.format(lastGeneratedKeyQuery, new Object[]{
            col.getTable().getName(), col.getName() });
        Statement stmnt = conn.createStatement();
        try {
            ResultSet rs = stmnt.executeQuery(sql);
            // An empty result is an error, not zero.
            if (!rs.next())
                throw new SQLException(_loc.get("no-generated-key", sql));
            return rs.getLong(1);
        } finally {
            // Closing the statement also closes its result set, on success and on failure.
            stmnt.close();
        }
    }

    ///////////////////
    // Setting values
    ///////////////////

    public void setBoolean(PreparedStatement stmnt, int idx, boolean val)
        throws SQLException {
        stmnt.setBoolean(idx, val);
    }

    public void setByte(PreparedStatement stmnt, int idx, byte val)
        throws SQLException {
        stmnt.setByte(idx, val);
    }

    public void setChar(PreparedStatement stmnt, int idx, char val)
        throws SQLException {
        // Numeric storage keeps the code point, so 'A' is stored as 65; getChar must use the same
        // flag.
        if (storeCharsAsNumbers)
            stmnt.setInt(idx, val);
        else
            stmnt.setString(idx, String.valueOf(val));
    }

    public void setDouble(PreparedStatement stmnt, int idx, double val)
        throws SQLException {
        stmnt.setDouble(idx, val);
    }

    public void setFloat(PreparedStatement stmnt, int idx, float val)
        throws SQLException {
        stmnt.setFloat(idx, val);
    }

    public void setInt(PreparedStatement stmnt, int idx, int val)
        throws SQLException {
        stmnt.setInt(idx, val);
    }

    public void setLong(PreparedStatement stmnt, int idx, long val)
        throws SQLException {
        stmnt.setLong(idx, val);
    }

    public void setShort(PreparedStatement stmnt, int idx, short val)
        throws SQLException {
        stmnt.setShort(idx, val);
    }

    public void setString(PreparedStatement stmnt, int idx, String val)
        throws SQLException {
        stmnt.setString(idx, val);
    }

    public void setClobString(PreparedStatement stmnt, int idx, String val)
        throws SQLException {
        // The stream length is the string's character count.
        stmnt.setCharacterStream(idx, new StringReader(val), val.length());
    }

    public void setBigDecimal(PreparedStatement stmnt, int idx,
        BigDecimal val)
        throws SQLException {
        stmnt.setBigDecimal(idx, val);
    }

    public void setBigInteger(PreparedStatement stmnt, int idx,
        BigInteger val)
        throws SQLException {
        // JDBC has no BigInteger setter, so the value goes in as a BigDecimal with scale 0.
        stmnt.setBigDecimal(idx, new BigDecimal(val));
    }

    /**
     * Dates are stored as timestamps unless they are SQL dates or times.
     */
    public void setDate(PreparedStatement stmnt, int idx, Date val)
        throws SQLException {
        // SQL dates and times keep their own binding. Any other java.util.Date becomes a Timestamp
        // with the same milliseconds.
        if (val instanceof java.sql.Date)
            stmnt.setDate(idx, (java.sql.Date) val);
        else if (val instanceof java.sql.Time)
            stmnt.setTime(idx, (java.sql.Time) val);
        else if (val instanceof Timestamp)
            stmnt.setTimestamp(idx, (Timestamp) val);
        else
            stmnt.setTimestamp(idx, new Timestamp(val.getTime()));
    }

    /**
     * Locales are stored as language_country_variant.
     */
    public void setLocale(PreparedStatement stmnt, int idx, Locale val)
        throws SQLException {
        // Empty parts still get their separators: Locale("en", "US") is stored as "en_US_", which
        // getLocale splits back.
        stmnt.setString(idx, val.getLanguage() + "_" + val.getCountry()
            + "_" + val.getVariant());
    }

    public void setBytes(PreparedStatement stmnt, int idx, byte[] val)
        throws SQLException {
        stmnt.setBytes(idx, val);
    }

    /**
     * Store the object in serialized form.
     */
    public void setBlobObject(PreparedStatement stmnt, int idx, Object val)
        throws SQLException {
        try {
            // Any IOException, including one from a non-serializable value, is rethrown as an
            // SQLException with the cause kept.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(val);
            out.close();
            setBytes(stmnt, idx, bytes.toByteArray());
        } catch (IOException ioe) {
            throw (SQLException) new SQLException(ioe.toString()).
                initCause(ioe);
        }
    }

    /**
     * Set a null of the given JDBC type.
     */
    public void setNull(PreparedStatement stmnt, int idx, int colType,
        Column col)
        throws SQLException {
        // Goes through getPreferredType so nulls carry the same type a subclass substitutes for
        // values.
        stmnt.setNull(idx, getPreferredType(colType));
    }

    /**
     * Set a value of the given JDBC type; type OTHER chooses by the value.
     */
    public void setObject(PreparedStatement stmnt, int idx, Object val,
        int colType)
        throws SQLException {
        // OTHER is checked before null so setUnknown picks the null type from the column.
        if (colType == Types.OTHER)
            setUnknown(stmnt, idx, val, null);
        else if (val == null)
            setNull(stmnt, idx, colType, null);
        else
            stmnt.setObject(idx, val, colType);
    }

    /**
     * Set a value of the given field type code (as for
     * {@link #getJDBCType}) into the column.
     */
    public void setTyped(PreparedStatement stmnt, int idx, Object val,
        Column col, int typeCode)
        throws SQLException {
        if (val == null) {
            // With no column the null is sent as OTHER.
            setNull(stmnt, idx, (col == null) ? Types.OTHER : col.getType(),
                col);
            return;
        }
        switch (typeCode) {
            // These codes are serialized, matching getTyped, which deserializes the same four
            // codes.
            case 10:
            case 11:
            case 12:
            case 13:
                setBlobObject(stmnt, idx, val);
                break;
            default:
                setUnknown(stmnt, idx, val, col);
        }
    }

    /**
     * Set a value, choosing the setter by the value's class.
     */
    public void setUnknown(PreparedStatement stmnt, int idx, Object val,
        Column col)
        throws SQLException {
        // Order matters: String is tested first so CLOB columns get a stream, and every Date
        // subclass goes through setDate.
        if (val == null)
            setNull(stmnt, idx, (col == null) ? Types.OTHER : col.getType(),
                col);
        else if (val instanceof String) {
            // The preferred type decides, so a subclass mapping a string column to CLOB gets
            // streamed writes.
            if (col != null && getPreferredType(col.getType()) == Types.CLOB)
                setClobString(stmnt, idx, (String) val);
            else
                setString(stmnt, idx, (String) val);
        } else if (val instanceof Boolean)
            setBoolean(stmnt, idx, ((Boolean) val).booleanValue());
        else if (val instanceof Byte)
            setByte(stmnt, idx, ((Byte) val).byteValue());
        else if (val instanceof Character)
            setChar(stmnt, idx, ((Character) val).charValue());
        else if (val instanceof Double)
            setDouble(stmnt, idx, ((Double) val).doubleValue());
        else if (val instanceof Float)
            setFloat(stmnt, idx, ((Float) val).floatValue());
        else if (val instanceof Integer)
            setInt(stmnt, idx, ((Integer) val).intValue());
        else if (val instanceof Long)
            setLong(stmnt, idx, ((Long) val).longValue());
        else if (val instanceof Short)
            setShort(stmnt, idx, ((Short) val).shortValue());
        else if (val instanceof BigDecimal)
            setBigDecimal(stmnt, idx, (BigDecimal) val);
        else if (val instanceof BigInteger)
            setBigInteger(stmnt, idx, (BigInteger) val);
        else if (val instanceof Date)
            setDate(stmnt, idx, (Date) val);
        else if (val instanceof Locale)
            setLocale(stmnt, idx, (Locale) val);
        else if (val instanceof byte[])
            setBytes(stmnt, idx, (byte[]) val);
        else if (col != null && isBinary(getPreferredType(col.getType())))
            setBlobObject(stmnt, idx, val);
        else
            stmnt.setObject(idx, val);
    }

    private static boolean isBinary(int type) {
        return type == Types.BLOB || type == Types.BINARY
            || type == Types.VARBINARY || type == Types.LONGVARBINARY;
    }

    ///////////////////
    // Getting values
    ///////////////////

    public boolean getBoolean(ResultSet rs, int col)
        throws SQLException {
        return rs.getBoolean(col);
    }

    public byte getByte(ResultSet rs, int col)
        throws SQLException {
        return rs.getByte(col);
    }

    public char getChar(ResultSet rs, int col)
        throws SQLException {
        // Must agree with setChar: a stored 65 reads back as 'A'.
        if (storeCharsAsNumbers)
            return (char) rs.getInt(col);
        String str = rs.getString(col);
        // A null or empty string reads as character zero.
        return (str == null || str.length() == 0) ? 0 : str.charAt(0);
    }

    public double getDouble(ResultSet rs, int col)
        throws SQLException {
        return rs.getDouble(col);
    }

    public float getFloat(ResultSet rs, int col)
        throws SQLException {
        return rs.getFloat(col);
    }

    public int getInt(ResultSet rs, int col)
        throws SQLException {
        return rs.getInt(col);
    }

    public long getLong(ResultSet rs, int col)
        throws SQLException {
        return rs.getLong(col);
    }

    public short getShort(ResultSet rs, int col)
        throws SQLException {
        return rs.getShort(col);
    }

    public String getString(ResultSet rs, int col)
        throws SQLException {
        return rs.getString(col);
    }

    public String getClobString(ResultSet rs, int col)
        throws SQLException {
        // A null stream means SQL null.
        Reader in = rs.getCharacterStream(col);
        if (in == null)
            return null;
        try {
            StringBuffer buf = new StringBuffer();
            char[] chars = new char[1024];
            for (int n; (n = in.read(chars)) != -1;)
                buf.append(chars, 0, n);
            in.close();
            return buf.toString();
        } catch (IOException ioe) {
            throw (SQLException) new SQLException(ioe.toString()).
                initCause(ioe);
        }
    }

    public BigDecimal getBigDecimal(ResultSet rs, int col)
        throws SQLException {
        return rs.getBigDecimal(col);
    }

    public BigInteger getBigInteger(ResultSet rs, int col)
        throws SQLException {
        BigDecimal dec = rs.getBigDecimal(col);
        // Any fraction is discarded: 12.7 reads as 12.
        return (dec == null) ? null : dec.toBigInteger();
    }

    public Date getDate(ResultSet rs, int col)
        throws SQLException {
        Timestamp ts = rs.getTimestamp(col);
        // Always returns a plain java.util.Date, whatever subclass was stored.
        return (ts == null) ? null : new Date(ts.getTime());
    }

    public Locale getLocale(ResultSet rs, int col)
        throws SQLException {
        String str = rs.getString(col);
        if (str == null)
            return null;
        // Padding with "__" and keeping empty fields ensures three parts: "en" gives ["en", "",
        // ""], and "en_US_" gives ["en", "US", ""].
        String[] parts = (str + "__").split("_", -1);
        return new Locale(parts[0], parts[1], parts[2]);
    }

    public byte[] getBytes(ResultSet rs, int col)
        throws SQLException {
        return rs.getBytes(col);
    }

    /**
     * Read an object stored in serialized form.
     */
    public Object getBlobObject(ResultSet rs, int col)
        throws SQLException {
        byte[] bytes = getBytes(rs, col);
        // Empty bytes read as null, as does SQL null.
        if (bytes == null || bytes.length == 0)
            return null;
        try {
            InputStream in = new ByteArrayInputStream(bytes);
            ObjectInputStream oin = new ObjectInputStream(in) {
                protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                    try {
                        // Classes are looked up through the context class loader first, then
                        // through the stream's default resolution.
                        return Class.forName(desc.getName(), false, Thread.
                            currentThread().getContextClassLoader());
                    } catch (ClassNotFoundException cnfe) {
                        return super.resolveClass(desc);
                    }
                }
            };
            return oin.readObject();
        } catch (Exception e) {
            // Every failure, including an unknown class, is rethrown as an SQLException with the
            // cause kept.
            throw (SQLException) new SQLException(e.toString()).initCause(e);
        }
    }

    /**
     * Read a value of the given field type code, or null for SQL null.
     */
    public Object getTyped(ResultSet rs, int col, int typeCode)
        throws SQLException {
        Object val;
        switch (typeCode) {
            case 0:
            case 16:
                val = Boolean.valueOf(getBoolean(rs, col));
                break;
            case 1:
            case 17:
                val = new Byte(getByte(rs, col));
                break;
            case 2:
            case 18:
                val = new Character(getChar(rs, col));
                break;
            case 3:
            case 19:
                val = new Double(getDouble(rs, col));
                break;
            case 4:
            case 20:
                val = new Float(getFloat(rs, col));
                break;
            case 5:
            case 21:
                val = new Integer(getInt(rs, col));
                break;
            case 6:
            case 22:
                val = new Long(getLong(rs, col));
                break;
            case 8:
            case 23:
                val = new Short(getShort(rs, col));
                break;
            case 7:
            case 24:
                val = getBigDecimal(rs, col);
                break;
            case 25:
                val = getBigInteger(rs, col);
                break;
            case 9:
                val = getString(rs, col);
                break;
            case 14:
                val = getDate(rs, col);
                break;
            case 26:
                val = getLocale(rs, col);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                val = getBlobObject(rs, col);
                break;
            default:
                val = rs.getObject(col);
        }
        // Primitive getters return 0 or false for SQL null, so wasNull must be checked right after
        // the read to turn those into null.
        return (rs.wasNull()) ? null : val;
    }

    public String toString() {
        // Reports the platform name, for example in messages.
        return platform;
    }
}
