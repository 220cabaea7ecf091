/*
 * Marks an embedded SQL value with the tag "sqlVal".
 */
package kodo.jdbc.query;

class SQLValue extends SQLEmbed {

    public static final String TAG = "sqlVal";

    public String getTag() {
        return TAG;
    }
}
