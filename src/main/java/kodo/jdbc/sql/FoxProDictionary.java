package kodo.jdbc.sql;

/**
 * <p>Dictionary for Visual FoxPro, with its type names.</p>
 *
 * @nojavadoc
 */
public class FoxProDictionary
    extends DBDictionary {

    public FoxProDictionary() {
        platform = "Visual FoxPro";
        // Without foreign keys or subselects, the SQL made for this platform must use neither.
        supportsForeignKeys = false;
        supportsSubselect = false;
        bitTypeName = "LOGICAL";
        booleanTypeName = "LOGICAL";
        tinyintTypeName = "INTEGER";
        smallintTypeName = "INTEGER";
        // Nineteen digits hold any long, since Long.MAX_VALUE has 19 digits.
        bigintTypeName = "NUMERIC(19)";
        realTypeName = "FLOAT";
        varcharTypeName = "CHARACTER";
        longVarcharTypeName = "MEMO";
        clobTypeName = "MEMO";
        // TIME and TIMESTAMP both map to DATETIME.
        timeTypeName = "DATETIME";
        timestampTypeName = "DATETIME";
        binaryTypeName = "GENERAL";
        varbinaryTypeName = "GENERAL";
        longVarbinaryTypeName = "GENERAL";
        blobTypeName = "GENERAL";
        javaObjectTypeName = "GENERAL";
        otherTypeName = "GENERAL";
        // The large text and binary types all map to MEMO or GENERAL, the two names listed here.
        fixedSizeTypeNames = "MEMO,GENERAL";
    }
}
