package kodo.jdbc.sql;

import java.sql.Types;

import kodo.jdbc.schema.Column;

/**
 * <p>Dictionary for PostgreSQL.</p>
 *
 * @nojavadoc
 */
public class PostgresDictionary
    extends DBDictionary {

    public PostgresDictionary() {
        platform = "PostgreSQL";
        maxTableNameLength = 63;
        maxColumnNameLength = 63;
        maxConstraintNameLength = 63;
        maxIndexNameLength = 63;
        supportsSelectStartIndex = true;
        supportsSelectEndIndex = true;
        // In MessageFormat syntax the doubled quotes come out as single quotes around the
        // filled-in sequence name.
        lastGeneratedKeyQuery = "SELECT CURRVAL(''{0}_{1}_seq'')";
        reservedWords += ",ANALYSE,ANALYZE,BOTH,LIMIT,OFFSET,ONLY,PLACING";
        bitTypeName = "BOOL";
        booleanTypeName = "BOOL";
        tinyintTypeName = "SMALLINT";
        doubleTypeName = "DOUBLE PRECISION";
        longVarcharTypeName = "TEXT";
        clobTypeName = "TEXT";
        binaryTypeName = "BYTEA";
        varbinaryTypeName = "BYTEA";
        longVarbinaryTypeName = "BYTEA";
        blobTypeName = "BYTEA";
        javaObjectTypeName = "BYTEA";
        fixedSizeTypeNames = "BYTEA,TEXT";
    }

    /**
     * Large text and binary values are TEXT and BYTEA, set as strings and
     * bytes.
     */
    public int getPreferredType(int type) {
        // This matches the TEXT and BYTEA names given to CLOB and BLOB.
        if (type == Types.CLOB)
            return Types.LONGVARCHAR;
        if (type == Types.BLOB)
            return Types.LONGVARBINARY;
        return type;
    }

    /**
     * Auto-increment columns are of the serial types.
     */
    public String getTypeName(Column col) {
        // This applies only when no explicit type name is set. BIGINT becomes BIGSERIAL and every
        // other type becomes SERIAL.
        if (col.isAutoIncrement() && col.getTypeName() == null)
            return (col.getType() == Types.BIGINT) ? "BIGSERIAL" : "SERIAL";
        return super.getTypeName(col);
    }

    protected void appendSelectRange(SQLBuffer buf, long start, long end) {
        // LIMIT is left out when the end is unbounded, and OFFSET when start is 0. Start 10 and
        // end 30 give " LIMIT 20 OFFSET 10".
        if (end != Long.MAX_VALUE)
            buf.append(" LIMIT " + (end - start));
        if (start != 0)
            buf.append(" OFFSET " + start);
    }
}
