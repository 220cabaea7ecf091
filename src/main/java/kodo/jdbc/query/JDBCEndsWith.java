/*
 * Renders an endsWith filter as a SQL LIKE test whose pattern is the constant argument with a
 * percent wildcard in front.
 */
package kodo.jdbc.query;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.SQLBuffer;
import kodo.query.EndsWith;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * EndsWith Kodo extension.
 */
class JDBCEndsWith
    extends EndsWith
    implements JDBCFilterListener {

	private static final Localizer _loc = Localizer.forPackage(JDBCEndsWith.class);

    public void where(SQLBuffer sel, JDBCValue target, JDBCValue arg,
        ClassMapping type, KodoPersistenceManager kpm) {
        // Only a constant argument is accepted, because its value must be known while the SQL is
        // written.
        if (!(arg instanceof Constant))
            throw new UserException(_loc.get("const-only", "endsWith"));

        Object val = ((Constant) arg).getValue();
        // A null suffix yields the always-false condition 1 <> 1; a suffix of "son" yields the
        // target, LIKE, and the value "%son".
        if (val == null)
            sel.append("1 <> 1");
        else {
            target.appendTo(sel, 0, kpm);
            sel.append(" LIKE ").appendValue("%" + val.toString());
        }
    }
}
