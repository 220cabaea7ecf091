package kodo.jdbc.sql;

/**
 * <p>Dictionary for Sybase, with its type names.</p>
 *
 * @nojavadoc
 */
public class SybaseDictionary
    extends DBDictionary {

    public SybaseDictionary() {
        platform = "Sybase";
        supportsDeferredConstraints = false;
        // Big integers are stored as NUMERIC(38).
        bigintTypeName = "NUMERIC(38)";
        doubleTypeName = "DOUBLE PRECISION";
        // Date, time and timestamp values all share the one DATETIME type.
        dateTypeName = "DATETIME";
        timeTypeName = "DATETIME";
        timestampTypeName = "DATETIME";
        longVarcharTypeName = "TEXT";
        clobTypeName = "TEXT";
        longVarbinaryTypeName = "IMAGE";
        blobTypeName = "IMAGE";
        javaObjectTypeName = "IMAGE";
        otherTypeName = "IMAGE";
        fixedSizeTypeNames = "TEXT,IMAGE";
        autoIncrementClause = "IDENTITY";
        // Reads the last value made by an IDENTITY column, pairing with the clause above.
        lastGeneratedKeyQuery = "SELECT @@IDENTITY";
    }
}
