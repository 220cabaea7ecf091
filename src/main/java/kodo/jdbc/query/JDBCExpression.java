package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.query.Expression;
import kodo.runtime.KodoPersistenceManager;

/**
 * Interface used to manage an expression tree.
 */
interface JDBCExpression
    extends Expression {

    /**
     * Initialize and set up this expression.
     *
     * @param sel select instance to work with
     * @param contains state map used in tree traversal to match containsXXX
     * invocations to the same contains building block multiple times
     */
    public void initialize(KodoPersistenceManager kpm, Select sel,
        Map contains);

    /**
     * Append this expression's SQL to the specified buffer.
     *
     * @param params map from Parameters to values
     */
    public void appendTo(SQLBuffer buf, KodoPersistenceManager kpm, Map params,
        Joins contains);

    /**
     * Append order specifications for this expression to each of the
     * given buffers.
     *
     * @param idx index of the buffer to append this expression's ordering to
     */
    public void appendOrdering(SQLBuffer[] bufs, boolean[] asc, int idx,
        KodoPersistenceManager kpm, Map params);
    
    /**
     * Clear the parameters set during initialization and appending.
     */
    public void clearParameters();

    /**
     * Return the joins required by this expression.
     */
    public Joins getJoins();

    /**
     * Return true if this expression has any containsXXX expressions.
     */
    public boolean hasContainsExpression();
    
    /**
     * Return true if this expression refers to the given variable.
     */
    public boolean hasVariable(Variable var);
}
