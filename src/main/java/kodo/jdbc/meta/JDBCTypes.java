package kodo.jdbc.meta;

/**
 * Type codes that mappings pass to rows and results for values beyond
 * the field type codes of {@link kodo.meta.FieldMetaData}.
 */
public interface JDBCTypes {

    /**
     * A <code>byte[]</code> read and written as bytes.
     */
    public static final int BYTES = 1004;

    /**
     * A structured value read and written through <code>SQLData</code>,
     * with the type map as argument.
     */
    public static final int SQL_DATA = 1008;

    /**
     * Any value, as the driver gives it.
     */
    public static final int OBJECT = 1012;
}
