package kodo.jdbc.sql;

/**
 * <p>Dictionary for Firebird, with its type names.</p>
 *
 * @nojavadoc
 */
public class FirebirdDictionary
    extends InterbaseDictionary {

    public FirebirdDictionary() {
        platform = "Firebird";
        // This is the only change from the Interbase dictionary, replacing its NUMERIC(18,0) for
        // BIGINT.
        bigintTypeName = "BIGINT";
    }
}
