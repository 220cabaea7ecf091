package kodo.jdbc.sql;

/**
 * <p>Dictionary for Borland JDataStore, with its type names.</p>
 *
 * @nojavadoc
 */
public class JDataStoreDictionary
    extends DBDictionary {

    public JDataStoreDictionary() {
        platform = "Borland JDataStore";
        supportsDeferredConstraints = false;
        bitTypeName = "BOOLEAN";
        booleanTypeName = "BOOLEAN";
        // Long text and CLOB map to plain VARCHAR, and long binary and BLOB map to VARBINARY. No
        // fixed-size names are set here.
        longVarcharTypeName = "VARCHAR";
        clobTypeName = "VARCHAR";
        longVarbinaryTypeName = "VARBINARY";
        blobTypeName = "VARBINARY";
        javaObjectTypeName = "OBJECT";
        otherTypeName = "OBJECT";
    }
}
