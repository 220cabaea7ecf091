package kodo.jdbc.sql;

/**
 * <p>Dictionary for Informix, with its type names.</p>
 *
 * @nojavadoc
 */
public class InformixDictionary
    extends DBDictionary {

    public InformixDictionary() {
        platform = "Informix";
        supportsDeferredConstraints = false;
        bitTypeName = "BOOLEAN";
        booleanTypeName = "BOOLEAN";
        tinyintTypeName = "SMALLINT";
        bigintTypeName = "INT8";
        doubleTypeName = "FLOAT";
        realTypeName = "SMALLFLOAT";
        longVarcharTypeName = "TEXT";
        clobTypeName = "TEXT";
        // TIME keeps hour to second, and TIMESTAMP keeps three fraction digits, which is
        // milliseconds.
        timeTypeName = "DATETIME HOUR TO SECOND";
        timestampTypeName = "DATETIME YEAR TO FRACTION(3)";
        binaryTypeName = "BYTE";
        varbinaryTypeName = "BYTE";
        longVarbinaryTypeName = "BYTE";
        blobTypeName = "BYTE";
        javaObjectTypeName = "BYTE";
        otherTypeName = "BYTE";
        // TEXT and BYTE cover every large text and binary mapping above.
        fixedSizeTypeNames = "TEXT,BYTE";
    }
}
