package kodo.jdbc.sql;

/**
 * <p>Dictionary for Oracle, with its type names.</p>
 *
 * @nojavadoc
 */
public class OracleDictionary
    extends DBDictionary {

    public OracleDictionary() {
        platform = "Oracle";
        // There is no boolean type, so NUMBER(1) holds it. The NUMBER precisions below fit byte
        // (3), short (5), int (10) and long (19) values.
        bitTypeName = "NUMBER(1)";
        booleanTypeName = "NUMBER(1)";
        tinyintTypeName = "NUMBER(3)";
        smallintTypeName = "NUMBER(5)";
        integerTypeName = "NUMBER(10)";
        bigintTypeName = "NUMBER(19)";
        doubleTypeName = "DOUBLE PRECISION";
        numericTypeName = "NUMBER";
        decimalTypeName = "NUMBER";
        varcharTypeName = "VARCHAR2";
        longVarcharTypeName = "CLOB";
        // TIME maps to DATE.
        timeTypeName = "DATE";
        binaryTypeName = "BLOB";
        varbinaryTypeName = "BLOB";
        longVarbinaryTypeName = "BLOB";
        javaObjectTypeName = "BLOB";
        // All binary types map to BLOB. CLOB is set by LONGVARCHAR's mapping only.
        otherTypeName = "BLOB";
    }
}
