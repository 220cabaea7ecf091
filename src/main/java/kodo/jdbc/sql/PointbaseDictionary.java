package kodo.jdbc.sql;

/**
 * <p>Dictionary for PointBase, with its type names.</p>
 *
 * @nojavadoc
 */
public class PointbaseDictionary
    extends DBDictionary {

    public PointbaseDictionary() {
        platform = "PointBase";
        supportsDeferredConstraints = false;
        bitTypeName = "BOOLEAN";
        booleanTypeName = "BOOLEAN";
        // TINYINT is stored as SMALLINT. CLOB and BLOB names are not set here and stay as
        // inherited.
        tinyintTypeName = "SMALLINT";
        longVarcharTypeName = "CLOB";
        binaryTypeName = "BLOB";
        varbinaryTypeName = "BLOB";
        longVarbinaryTypeName = "BLOB";
        javaObjectTypeName = "BLOB";
        otherTypeName = "BLOB";
    }
}
