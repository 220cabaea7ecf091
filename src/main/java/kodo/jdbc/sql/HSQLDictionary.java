package kodo.jdbc.sql;

import java.sql.Types;

import kodo.jdbc.schema.Table;

/**
 * <p>Dictionary for HSQLDB (Hypersonic).</p>
 *
 * @nojavadoc
 */
public class HSQLDictionary
    extends DBDictionary {

    public HSQLDictionary() {
        platform = "HSQL";
        maxTableNameLength = 128;
        maxColumnNameLength = 128;
        maxConstraintNameLength = 128;
        maxIndexNameLength = 128;
        supportsDeferredConstraints = false;
        supportsSelectForUpdate = false;
        supportsSelectStartIndex = true;
        supportsSelectEndIndex = true;
        rangePosition = RANGE_PRE_DISTINCT;
        autoIncrementClause = "IDENTITY";
        lastGeneratedKeyQuery = "CALL IDENTITY()";
        clobTypeName = "LONGVARCHAR";
        blobTypeName = "LONGVARBINARY";
        javaObjectTypeName = "OBJECT";
    }

    /**
     * HSQLDB 1.8 has no CLOB and BLOB types.
     */
    public int getPreferredType(int type) {
        // This matches the LONGVARCHAR and LONGVARBINARY names given to CLOB and BLOB above.
        if (type == Types.CLOB)
            return Types.LONGVARCHAR;
        if (type == Types.BLOB)
            return Types.LONGVARBINARY;
        return type;
    }

    /**
     * Indexes HSQLDB makes for constraints are named SYS_...
     */
    public boolean isSystemIndex(String name, Table table) {
        // The name must not be null. The match ignores case, so "sys_x" counts too.
        return name.toUpperCase().startsWith("SYS_");
    }

    /**
     * SELECT LIMIT offset count, where a count of 0 means no limit.
     */
    protected void appendSelectRange(SQLBuffer buf, long start, long end) {
        // A count of 0 means no limit, so an unbounded end becomes 0. For example, start 10 and
        // end 30 give "LIMIT 10 20 ".
        long count = (end == Long.MAX_VALUE) ? 0 : end - start;
        // The trailing space is there because, with RANGE_PRE_DISTINCT, more of the select follows
        // the range.
        buf.append("LIMIT " + start + " " + count + " ");
    }
}
