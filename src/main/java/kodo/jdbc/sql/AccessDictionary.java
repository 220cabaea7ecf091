package kodo.jdbc.sql;

/**
 * <p>Dictionary for Microsoft Access, with its type names.</p>
 *
 * @nojavadoc
 */
public class AccessDictionary
    extends DBDictionary {

    /**
     * Temporal types all share DATETIME, and MEMO and LONGBINARY are fixed-size, so
     * getSizedTypeName never appends a length to them.
     */
    public AccessDictionary() {
        platform = "Microsoft Access";
        supportsDeferredConstraints = false;
        supportsSubselect = false;
        tinyintTypeName = "BYTE";
        bigintTypeName = "NUMERIC";
        doubleTypeName = "FLOAT";
        varcharTypeName = "TEXT";
        longVarcharTypeName = "MEMO";
        clobTypeName = "MEMO";
        dateTypeName = "DATETIME";
        timeTypeName = "DATETIME";
        timestampTypeName = "DATETIME";
        longVarbinaryTypeName = "LONGBINARY";
        blobTypeName = "LONGBINARY";
        javaObjectTypeName = "LONGBINARY";
        otherTypeName = "LONGBINARY";
        // Names are matched trimmed and case-insensitively against the type name before any size
        // is added.
        fixedSizeTypeNames = "MEMO,LONGBINARY";
    }
}
