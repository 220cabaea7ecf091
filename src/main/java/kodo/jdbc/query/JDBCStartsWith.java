/*
 * Renders a startsWith filter as a SQL LIKE test whose pattern is the constant argument followed
 * by a percent wildcard.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.StartsWith;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * StartsWith Kodo extension.
 */
class JDBCStartsWith
    extends StartsWith
    implements JDBCFilterListener {

	private static final Localizer _loc = Localizer.forPackage(JDBCStartsWith.class);

    public void where(SQLBuffer sel, JDBCValue target, JDBCValue arg,
    	ClassMapping type, KodoPersistenceManager kpm) {
        // Only a constant argument is accepted, because its value must be known while the SQL is
        // written.
        if (!(arg instanceof Constant))
            throw new UserException(_loc.get("const-only", "startsWith"));

        Object val = ((Constant) arg).getValue();
        // A null prefix yields the always-false condition 1 <> 1; a prefix of "ab" yields the
        // target, LIKE, and the value "ab%".
        if (val == null)
            sel.append("1 <> 1");
        else {
            target.appendTo(sel, 0, kpm);
            sel.append(" LIKE ").appendValue(val.toString() + "%");
        }
    }
}
