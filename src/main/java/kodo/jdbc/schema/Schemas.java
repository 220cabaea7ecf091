package kodo.jdbc.schema;

import java.lang.reflect.Field;
import java.sql.Types;

/**
 * <p>Helper constants and methods for schema components.</p>
 *
 * @nojavadoc
 */
public class Schemas {

    /**
     * Shared zero-length arrays, so callers with nothing to return need not allocate.
     */
    public static final Column[] EMPTY_COLUMNS = new Column[0];
    public static final Object[] EMPTY_VALUES = new Object[0];

    /**
     * The schema for new tables: the schema part of the first entry of the
     * configured schemas list, or null.
     */
    public static String getNewTableSchema(String[] schemas) {
        if (schemas == null || schemas.length == 0)
            return null;
        // Only the part before the first dot counts: "app.orders" gives "app", and an entry with
        // no dot is taken whole.
        int dot = schemas[0].indexOf('.');
        String name = (dot == -1) ? schemas[0] : schemas[0].substring(0, dot);
        // A leading dot, as in ".orders", leaves an empty name, which is reported as null.
        return (name.length() == 0) ? null : name;
    }

    /**
     * The lower-case name of the given {@link Types} constant, such as
     * "varchar"; "unknown(n)" for other values.
     */
    public static String getJDBCName(int type) {
        Field[] fields = Types.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                // Reads a static field, so no instance is needed; the first field with a matching
                // value wins.
                if (fields[i].getInt(null) == type)
                    return fields[i].getName().toLowerCase();
            } catch (IllegalAccessException iae) {
            }
        }
        return "unknown(" + type + ")";
    }

    /**
     * The {@link Types} constant of the given name, ignoring case.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getJDBCType(String name) {
        try {
            // Any failure becomes IllegalArgumentException, including a null name.
            return Types.class.getField(name.toUpperCase()).getInt(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(name);
        }
    }
}
