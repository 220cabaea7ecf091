package kodo.jdbc.sql;

/**
 * <p>Dictionary for Empress, with its type names.</p>
 *
 * @nojavadoc
 */
public class EmpressDictionary
    extends DBDictionary {

    public EmpressDictionary() {
        platform = "Empress";
        supportsDeferredConstraints = false;
        bitTypeName = "BOOLEAN";
        booleanTypeName = "BOOLEAN";
        // TINYINT and SMALLINT share SMALLINTEGER, so a TINYINT column is stored wider than a
        // byte.
        tinyintTypeName = "SMALLINTEGER";
        smallintTypeName = "SMALLINTEGER";
        bigintTypeName = "LONGINTEGER";
        doubleTypeName = "DOUBLE PRECISION";
        longVarcharTypeName = "TEXT";
        clobTypeName = "TEXT";
        binaryTypeName = "BULK";
        varbinaryTypeName = "BULK";
        longVarbinaryTypeName = "BULK";
        blobTypeName = "BULK";
        javaObjectTypeName = "BULK";
        otherTypeName = "BULK";
        // Every large text and binary type above maps to TEXT or BULK, and both are listed here as
        // the fixed-size type names.
        fixedSizeTypeNames = "TEXT,BULK";
    }
}
