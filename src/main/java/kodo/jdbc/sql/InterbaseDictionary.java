package kodo.jdbc.sql;

/**
 * <p>Dictionary for Interbase, with its type names.</p>
 *
 * @nojavadoc
 */
public class InterbaseDictionary
    extends DBDictionary {

    public InterbaseDictionary() {
        platform = "Interbase";
        // Table, constraint and index names are limited to 31 characters. The column name limit is
        // left as inherited.
        maxTableNameLength = 31;
        maxConstraintNameLength = 31;
        maxIndexNameLength = 31;
        supportsDeferredConstraints = false;
        // There is no boolean type here, so BIT and BOOLEAN are stored as SMALLINT.
        bitTypeName = "SMALLINT";
        booleanTypeName = "SMALLINT";
        tinyintTypeName = "SMALLINT";
        bigintTypeName = "NUMERIC(18,0)";
        doubleTypeName = "DOUBLE PRECISION";
        realTypeName = "FLOAT";
        longVarcharTypeName = "BLOB SUB_TYPE 1";
        clobTypeName = "BLOB SUB_TYPE 1";
        binaryTypeName = "BLOB";
        varbinaryTypeName = "BLOB";
        longVarbinaryTypeName = "BLOB";
        javaObjectTypeName = "BLOB";
        otherTypeName = "BLOB";
        // Both long-data names are listed. blobTypeName is not set here and stays as inherited.
        fixedSizeTypeNames = "BLOB,BLOB SUB_TYPE 1";
    }
}
