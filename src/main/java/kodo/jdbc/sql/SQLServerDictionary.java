package kodo.jdbc.sql;

/**
 * <p>Dictionary for Microsoft SQL Server, with its type names.</p>
 *
 * @nojavadoc
 */
public class SQLServerDictionary
    extends DBDictionary {

    public SQLServerDictionary() {
        platform = "Microsoft SQL Server";
        supportsDeferredConstraints = false;
        doubleTypeName = "FLOAT";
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
