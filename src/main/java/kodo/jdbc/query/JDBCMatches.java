/*
 * Translates a regular-expression-style matches filter with a constant pattern into a SQL LIKE
 * test. A (?i) flag anywhere in the pattern switches to case-insensitive matching by lowering both
 * sides. After that, each ".*" becomes "%" and each remaining "." becomes "_".
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.Matches;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Matches Kodo extension.
 */
class JDBCMatches
    extends Matches
    implements JDBCFilterListener {

	private static final Localizer _loc = Localizer.forPackage(JDBCMatches.class);

    public void where(SQLBuffer sel, JDBCValue target, JDBCValue arg,
    	ClassMapping type, KodoPersistenceManager kpm) {
        if (!(arg instanceof Constant))
            throw new UserException(_loc.get("const-only", "matches"));

        Object val = ((Constant) arg).getValue();
        boolean ignoreCase = false;
        String pattern = (val == null) ? null : val.toString();
        if (pattern != null) {
            // Only the first (?i) is removed, and the rest of the pattern is lowercased so that it
            // compares against LOWER of the target.
            int index = pattern.indexOf("(?i)");
            if (index != -1) {
                ignoreCase = true;
                if (index + 4 < pattern.length())
                    pattern = pattern.substring(0, index)
                        + pattern.substring(index + 4);
                else
                    pattern = pattern.substring(0, index);
                pattern = pattern.toLowerCase();
            }
        }

        if (ignoreCase)
            sel.append("LOWER(");
        target.appendTo(sel, 0, kpm);
        if (ignoreCase)
            sel.append(")");
        // A null constant still writes the target, followed by IS and a null value instead of a
        // LIKE test.
        if (pattern != null) {
            int last = 0;
            int index;
            // Example: "a.*b.c" becomes "a%b.c" after the loop and then "a%b_c"; "(?i)Abc.*"
            // becomes "abc%" through the early break, because ".*" ends the pattern.
            while ((index = pattern.indexOf(".*", last)) != -1) {
                if (index + 2 < pattern.length())
                    pattern = pattern.substring(0, index) + "%" + pattern.
                        substring(index + 2);
                else {
                    pattern = pattern.substring(0, index) + "%";
                    break;
                }
                // ".*" was replaced by the single character "%"
                last = index + 1;
            }
            pattern = pattern.replace('.', '_');
            sel.append(" LIKE ").appendValue(pattern);
        } else
            sel.append(" IS ").appendValue(null);
    }
}
