/*
 * Runs raw SQL text as a query. The text is kept in the inherited filter slot. Features that only
 * make sense for a filter language are rejected whenever a non-empty value is given. In-memory
 * execution is reported as unsupported, so all work goes through the nested executor. That
 * executor decides once whether the text starts with "select". It then prepares a statement or a
 * callable statement, binds positional parameters and runs the query. It wraps the result set in a
 * provider that builds candidate-class instances or, with no candidate class, a projection of the
 * result class.
 */
package kodo.jdbc.query;

import org.apache.commons.collections.map.LinkedMap;
import com.belridex.rop.RangeResultObjectProvider;
import com.belridex.rop.ResultObjectProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.ResultSetResult;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.SQLResultObjectProvider;
import kodo.meta.ClassMetaData;
import kodo.query.AbstractQuery;
import kodo.query.AggregateListener;
import kodo.query.FilterListener;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.util.FatalInternalException;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;

public class SQLQuery
    extends AbstractQuery
{
    /**
     * Identifier returned by getLanguage.
     */
    public static final String LANGUAGE = "javax.jdo.query.SQL";


    private static final Localizer _loc = Localizer.forPackage
        (SQLQuery.class);

    /**
     * Construction fails unless the configuration's license asserts the required capability.
     */
    public SQLQuery(KodoPersistenceManager pm) {
        super(pm);
        pm.getConfiguration().getLicense().
            assertCapabilities(8194);
    }

    public String getLanguage() {
        return LANGUAGE;
    }

    /**
     * Rejected unconditionally, even for null, because the filter slot holds the SQL and is set
     * only through setQueryString.
     */
    public void setFilter(String filter) {
        throw new UnsupportedOptionException(_loc.get
            ("sqlquery-nosupport-filter"));
    }

    public void setCandidates(Collection candidates) {
        throw new UnsupportedOptionException(_loc.get
            ("sqlquery-nosupport-candidates"));
    }

    /**
     * Null or empty text is accepted as a no-op and anything else is rejected; the other declare
     * and set methods below follow the same rule.
     */
    public void declareImports(String imports) {
        if (imports != null && imports.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport-imports"));
    }

    public void declareVariables(String variables) {
        if (variables != null && variables.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport-variables"));
    }

    public void declareParameters(String params) {
        if (params != null && params.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport-parameters"));
    }

    public void setOrdering(String ordering) {
        if (ordering != null && ordering.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport-ordering"));
    }

    public void addFilterListener(FilterListener listener) {
        throw new UnsupportedOptionException(_loc.get
            ("sqlquery-nosupport-filterlisteners"));
    }

    public void addAggregateListener(AggregateListener listener) {
        throw new UnsupportedOptionException(_loc.get
            ("sqlquery-nosupport-aggregatelisteners"));
    }

    public void setResult(String result) {
        if (result != null && result.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport-result"));
    }

    public void setGrouping(String group) {
        if (group != null && group.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport-grouping"));
    }


    public boolean isQueryStringPreferred() {
        return true;
    }

    public String getQueryString() {
        // the SQL text is kept as the filter
        return super.getFilter();
    }

    protected void setQueryString(String query) {
        // Calls the superclass setter directly because this class's setFilter override rejects
        // every call.
        super.setFilter(query);
    }


    //////////////////////////////
    // AbstractQuery hook impls //
    //////////////////////////////

    protected Executor newInMemoryExecutor(ClassMetaData meta, boolean subs) {
        // Unreachable in normal use, since supportsInMemoryExecution returns false.
        throw new FatalInternalException();
    }
    
    protected Executor newDataStoreExecutor(ClassMetaData meta, boolean subs) {
        // The executor reads and validates the SQL in its constructor, so the query string must be
        // set before this is called; empty or blank SQL fails here with a UserException.
        return new SQLExecutor(this, meta);
    }

    protected boolean supportsInMemoryExecution() {
        return false;
    }

    protected boolean supportsDataStoreExecution() {
        return true;
    }

    protected void assertCandidateClass() {
        // nothing to do
    }

    /**
     * No declared parameters exist to check against; values are bound purely by position at
     * execution.
     */
    protected void assertParameters(LinkedMap paramTypes, Map values) {
        // nothing to do
    }

    protected void assertParameters(LinkedMap paramTypes, Object[] values) {
        // nothing to do
    }


    /**
     * Holds only the metadata and the select flag fixed at construction; the SQL text itself is
     * reread from the query on each execution.
     */
    private static class SQLExecutor implements Executor {

        private final ClassMetaData _meta;
        private final boolean _select;

        public SQLExecutor(SQLQuery q, ClassMetaData meta) {
            _meta = meta;

            // cheap check whether this is a select statement or a call
            String sql = q.getQueryString();
            if (sql != null)
                sql = sql.trim();
            if (sql == null || sql.length() == 0)
                throw new UserException(_loc.get("no-sql"));
            // For example, "  SELECT * FROM T" trims to "SELECT * FROM T", whose first six
            // characters match ignoring case, so it is prepared as a plain statement; "{call p()}"
            // does not match and goes through prepareCall.
            _select = sql.length() > 6
                && sql.substring(0, 6).equalsIgnoreCase("select");
        }

        public ResultObjectProvider executeQuery(AbstractQuery q,
            Object[] params, boolean lrs, long startIdx, long endIdx) {
            KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
                q.getPersistenceManager();
            JDBCStoreManager store = (JDBCStoreManager) pm.getStoreManager(true);
            DBDictionary dict = store.getConfiguration().
                getDBDictionaryInstance();
            // The SQL is appended as literal text, so any placeholders it contains are the ones
            // filled from params below.
            SQLBuffer buf = new SQLBuffer(dict).append(q.getQueryString());
            Connection conn = store.getJDBCConnection();
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
                q.getFetchConfiguration();

            ResultObjectProvider rop;

			// Declared outside the try so the catch block can close it if preparation succeeded
			// but a later step failed.
			PreparedStatement stmnt = null;
            // Four cases: select or call, each with or without lrs; when lrs is set the fetch
            // configuration is passed along with -1, -1.
            try {
                // create the statement
                if (_select && !lrs)
                    stmnt = buf.prepareStatement(conn);
                else if (_select)
                    stmnt = buf.prepareStatement(conn, fetch, -1, -1);
                else if (!lrs)
                    stmnt = buf.prepareCall(conn);
                else
                    stmnt = buf.prepareCall(conn, fetch, -1, -1);

                // JDBC indexes placeholders from 1, so params[0] fills the first placeholder;
                // params must not be null.
                for (int i = 0; i < params.length; i++)
                    dict.setUnknown(stmnt, i + 1, params[i], null);

                // executeQuery is used for calls as well, so a stored procedure must return a
                // result set or the catch path runs.
                ResultSetResult res = new ResultSetResult(conn, stmnt,
                    stmnt.executeQuery(), dict);

                // With a candidate class, _meta is treated as a ClassMapping and rows become
                // instances of it; otherwise rows are projected into the query's result class.
                if (q.getCandidateClass() != null)
                    rop = new SQLResultObjectProvider
                        ((ClassMapping)_meta, store, fetch, res);
                else
                    rop = new SQLProjectionResultObjectProvider(store, fetch,
                        res, q.getResultClass());
            } catch (SQLException se) {
                // close the statement if it isn't owned by the rop
                if (stmnt != null) {
                    try {
                        stmnt.close();
                    } catch (SQLException se2) {
                    }
                }

                try {
                    conn.close();
                } catch (SQLException se2) {
                }
                // Translates the SQLException using the dictionary after both resources have been
                // released.
                throw SQLExceptions.getDataStore(se, dict);
            }

            // wrap in range rop if a subset of results desired
            if (startIdx != 0 || endIdx != Long.MAX_VALUE)
                rop = new RangeResultObjectProvider(rop, startIdx, endIdx);
            // The defaults startIdx 0 and endIdx Long.MAX_VALUE mean the full result; a range such
            // as 10 to 20 is wrapped in a RangeResultObjectProvider just above.
            return rop;
        }

        public String[] getDataStoreActions(AbstractQuery q, Object[] params,
            long startIdx, long endIdx) {
            // The single action is the raw SQL; parameters and range are not reflected.
            return new String[]{ q.getQueryString() };
        }

        public Object getOrderingValue(AbstractQuery q, Object[] params,
            Object resObj, int idx) {
            // setOrdering rejects any ordering, so there are no ordering values to compute.
            throw new FatalInternalException();
        }

        public boolean isPacking(AbstractQuery q) {
            // Matches the projection branch in executeQuery, which is taken exactly when there is
            // no candidate class.
            return q.getCandidateClass() == null;
        }

        public Class[] getResultTypes(AbstractQuery q) {
            throw new FatalInternalException();
        }

        public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery q) {
            // Null because SQL queries have no access paths, variables or implicit parameters; the
            // same holds for the two methods below.
            return null;
        }

        public boolean isAggregate(AbstractQuery q) {
            throw new FatalInternalException();
        }

        public LinkedMap getImplicitParameterTypes(AbstractQuery q) {
            return null;
        }

        public Map getImplicitVariableTypes(AbstractQuery q) {
            return null;
        }
    }
}
