package kodo.jdbc.sql;

/**
 * <p>Dictionary for Intersystems Cache, with its type names.</p>
 *
 * @nojavadoc
 */
public class CacheDictionary
    extends DBDictionary {

    /**
     * Large character and binary types use the LONGVAR names; every other type keeps the generic
     * name.
     */
    public CacheDictionary() {
        platform = "Intersystems Cache";
        supportsDeferredConstraints = false;
        clobTypeName = "LONGVARCHAR";
        blobTypeName = "LONGVARBINARY";
        javaObjectTypeName = "LONGVARBINARY";
        otherTypeName = "LONGVARBINARY";
    }
}
