package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.query.Value;
import kodo.runtime.KodoPersistenceManager;

/**
 * Interface used to manage a value tree.
 */
public interface JDBCValue
    extends Value {

    /**
     * Cast this value to the given type where needed.
     */
    public void castTo(Class type);
    
    /**
     * Initialize and set up this value.
     *
     * @param sel select instance to work with
     */
    public void initialize(KodoPersistenceManager kpm, Select sel, boolean crit);

    /**
     * For all bind variables, reserve a value within the supplied
     * map.
     *
     * @param params map from Parameters to values
     */
    public void calculateValue(KodoPersistenceManager kpm, Map params, 
        JDBCValue other);

    /**
     * Return the number of SQL arguments represented by this value.
     */
    public int length();

    /**
     * Append the SQL for this value to the given buffer.
     */
    public void appendTo(SQLBuffer buf, int index, KodoPersistenceManager kpm);

    /**
     * Append SQL testing whether the expression is using an EMPTY
     * field (for use with collection columns).
     */
    public void appendIsEmpty(SQLBuffer buf, KodoPersistenceManager kpm);

    /**
     * Append SQL testing whether the expression is a SQL NULL.
     */
    public void appendIsNull(SQLBuffer buf, KodoPersistenceManager kpm);

    /**
     * Append SQL testing whether the expression is a SQL NOT NULL.
     */
    public void appendIsNotNull(SQLBuffer buf, KodoPersistenceManager kpm);
    
    /**
     * Clear the parameters set during initialization and appending.
     */
    public void clearParameters();

    /**
     * Return the joins required by this expression.
     */
    public Joins getJoins();

    /**
     * Return the value as an object suitable for placing in a prepared
     * statement.
     *
     * @param val the value as parsed, using the same type as the
     * corresponding field
     */
    public Object getDataStoreValue(Object val, KodoPersistenceManager kpm);
    
    /**
     * Select the objects selected by this value.
     */
    public void select(Select sel, JDBCStoreManager store, 
        JDBCFetchConfiguration fetch);

    /**
     * Load the selected objects.
     */
    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException;

    /**
     * Return true if this value refers to the given variable.
     */
    public boolean hasVariable(Variable var);
}
