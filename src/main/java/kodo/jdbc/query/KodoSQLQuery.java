/*
 * Runs a raw SQL string as a query: the SQL is kept as the query's filter, any setter for a
 * JDO-only feature rejects non-empty input, and execution goes to an SQLExecutor because in-memory
 * execution is reported as unsupported. The executor checks the text once, when it is built, and
 * records whether it starts with "select". At execution, substituteParams turns declared parameter
 * names into '?' and records the order they appear in. Those markers are then bound from the
 * caller's values, and the JDBC result is wrapped as a result object provider, with a range
 * wrapper added when needed.
 */
package kodo.jdbc.query;

import org.apache.commons.collections.map.LinkedMap;
import com.belridex.rop.RangeResultObjectProvider;
import com.belridex.rop.ResultObjectProvider;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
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
import kodo.util.GeneralException;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Kodo {@link Query} implementation that delivers plain SQL. This allows
 * you to take advantage of database-specific SQL features not traditionally
 * handled by JDO query. This method ties you to the vendor database, so use it
 * with care.
 *
 * @nojavadoc
 */
public class KodoSQLQuery
    extends AbstractQuery
{
    public static final String LANGUAGE = "kodo.jdbc.SQL";
    private static final String EOL = System.getProperty("line.separator");
    private static final Localizer _loc =
        Localizer.forPackage(KodoSQLQuery.class);

    public KodoSQLQuery(KodoPersistenceManager pm) {
        super(pm);

        // assert can do SQL
        pm.getConfiguration().getLicense().assertCapabilities(8194);
    }

    @Override
    public String getLanguage() {
        return LANGUAGE;
    }

    /**
     * Rejects any call, even one with null or an empty collection, because results come only from
     * the SQL.
     */
    @Override
    public void setCandidates(Collection coll) {
        throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    @Override
    public void declareImports(String imports) {
        // Null or an empty string means nothing is declared and is accepted; any other text
        // throws.
        if (imports != null && imports.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport"));
    }

    @Override
    public void declareVariables(String variables) {
        if (variables != null && variables.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport"));
    }

    @Override
    public void setOrdering(String ordering) {
        if (ordering != null && ordering.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport"));
    }

    @Override
    public void addFilterListener(FilterListener listener) {
        throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    @Override
    public void addAggregateListener(AggregateListener listener) {
        throw new UnsupportedOptionException(_loc.get("sqlquery-nosupport"));
    }

    @Override
    public void setResult(String result) {
        if (result != null && result.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport"));
    }

    @Override
    public void setGrouping(String group) {
        if (group != null && group.length() > 0)
            throw new UnsupportedOptionException(_loc.get
                ("sqlquery-nosupport"));
    }

    /**
     * The query text and the filter are the same value, so getFilter elsewhere returns the SQL.
     */
    public String getQueryString() {
        return getFilter();
    }

    protected void setQueryString(String query) {
        setFilter(query);
    }

    protected Executor newInMemoryExecutor(ClassMetaData meta,
        boolean subs) {
        // Reached only if the base class asks for in-memory execution despite
        // supportsInMemoryExecution returning false.
        throw new FatalInternalException();
    }

    protected Executor newDataStoreExecutor(ClassMetaData meta,
        boolean subs) {
        return new SQLExecutor(this, meta);
    }

    protected boolean supportsInMemoryExecution() {
        return false;
    }

    protected boolean supportsDataStoreExecution() {
        return true;
    }

    /**
     * Returning true without binding leaves the values for executeQuery, which binds them by JDBC
     * index.
     */
    protected boolean bindDeclaredParameters(Map params) {
        // don't try to bind params until we execute SQL
        return true;
    }

    /**
     * Parse the SQL for parameter names and substitute in "?".
     */
    static String substituteParams(String sql, Map paramTypes, List paramOrder)
        throws IOException {
        // Whitespace, double quotes, '-', '.' and '/' are made ordinary so they are copied one
        // character at a time; digits and '_' are word characters, so names such as p_1 stay
        // whole. Spacing, double-quoted identifiers and numeric text such as 1.50
        // keep their exact form instead of being skipped or turned into a double.
        StreamTokenizer tok = new StreamTokenizer(new StringReader(sql));
        tok.ordinaryChar(' ');
        tok.ordinaryChar('\t');
        tok.ordinaryChar('\n');
        tok.ordinaryChar('\r');
        tok.ordinaryChar('"');
        tok.ordinaryChar('-');
        tok.ordinaryChar('.');
        tok.ordinaryChar('/');
        tok.ordinaryChars('0', '9');
        tok.wordChars('0', '9');
        tok.wordChars('_', '_');
        tok.quoteChar('\'');
        StringBuffer buf = new StringBuffer(sql.length());
        int nextToken;
        // Names match only by exact, case-sensitive lookup in paramTypes. For example, with p_1
        // declared, "a = p_1 or b = 'p_1'" becomes "a = ? or b = 'p_1'" and paramOrder becomes
        // [p_1], because quoted text is never checked.
        while ((nextToken = tok.nextToken()) != -1) {
            switch (nextToken) {
                case StreamTokenizer.TT_NUMBER:
                    buf.append(tok.nval);
                    break;
                case StreamTokenizer.TT_WORD:
                    if (paramTypes.containsKey(tok.sval)) {
                        // replace parameter with "?"
                        paramOrder.add(tok.sval);
                        buf.append('?');
                    } else
                        buf.append(tok.sval);
                    break;
                case '\'':
                    // quoted literal; sval holds its contents
                    buf.append('\'');
                    if (tok.sval != null)
                        buf.append(tok.sval).append('\'');
                    break;
                case '\n':
                    // preserve EOL characters
                    buf.append(EOL);
                    break;
                default:
                    buf.append((char) nextToken);
                    break;
            }
        }
        return buf.toString();
    }

    /**
     * Executes a SQL query.
     */
    private static class SQLExecutor
        implements Executor {

        private final ClassMetaData _meta;
        private final boolean _select;

        /**
         * Checks the SQL when the executor is created, so missing or blank text fails before any
         * connection is opened.
         */
        public SQLExecutor(KodoSQLQuery query, ClassMetaData candidate) {
            _meta = candidate;
            String sql = query.getFilter();
            if (sql != null)
                sql = sql.trim();
            if (sql == null || sql.length() == 0)
                throw new UserException(_loc.get("no-sql"));
            // The text must be longer than six characters and start with "select" in any case.
            // "SELECT 1" counts as a select, while "select" alone or text that starts with WITH is
            // run through prepareCall.
            _select = sql.length() > 6
                && sql.substring(0, 6).equalsIgnoreCase("select");
        }

        public ResultObjectProvider executeQuery(AbstractQuery query,
            Object[] params, boolean lrs, long start, long end) {
            String sql = query.getFilter();
            Compilation compilation = query.getCompilation();
            LinkedMap paramTypes = compilation.parameters;
            List paramOrder = Collections.EMPTY_LIST;
            // Substitution runs only when values are passed; with no values, the SQL is sent as
            // written, names included.
            if (params.length > 0) {
                paramOrder = new ArrayList(params.length);
                try {
                    sql = substituteParams(sql, paramTypes, paramOrder);
                } catch (IOException ioe) {
                    throw new GeneralException(ioe.toString(), ioe);
                }
            }

            KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
                query.getPersistenceManager();
            JDBCStoreManager store = (JDBCStoreManager)
                pm.getStoreManager(true);
            DBDictionary dict = store.getConfiguration().
                getDBDictionaryInstance();
            // Wraps the prepared SQL text so that the dictionary can create the JDBC statement.
            SQLBuffer buf = new SQLBuffer(dict).append(sql);

            Connection conn = store.getJDBCConnection();
            JDBCFetchConfiguration fetch = (JDBCFetchConfiguration) query.
                getFetchConfiguration();
            PreparedStatement stmnt = null;
            ResultObjectProvider rop;
            try {
                // Select text is prepared as a plain statement and anything else as a call. When
                // lrs is set, the fetch configuration is passed along with -1 for both later
                // arguments.
                if (_select && !lrs)
                    stmnt = buf.prepareStatement(conn);
                else if (_select) {
                    stmnt = buf.prepareStatement(conn, fetch, -1, -1);
                } else if (!lrs)
                    stmnt = buf.prepareCall(conn);
                else
                    stmnt = buf.prepareCall(conn, fetch, -1, -1);
                // The marker at position i gets JDBC index i+1. Its value is looked up by the
                // name's place in paramTypes' insertion order, so params must follow the declared
                // order. For example, with a and b declared and the SQL "x = b or y = a", index 1
                // gets params[1] and index 2 gets params[0].
                for (int i = 0; i < paramOrder.size(); i++) {
                    String param = (String) paramOrder.get(i);
                    int idx = paramTypes.indexOf(param);
                    // The JDBC type comes from the declared type name stored as the map value.
                    dict.setObject(stmnt, i + 1, params[idx],
                        Schemas.getJDBCType((String) paramTypes.get(param)));
                }
                // On success, the connection and statement pass to the result, which owns them
                // from then on.
                Result res = new ResultSetResult(conn, stmnt,
                    stmnt.executeQuery(), dict);
                rop = new SQLResultObjectProvider((ClassMapping) _meta,
                    store, fetch, res);
            } catch (SQLException se) {
                // On failure, the statement and connection are closed here and any close error is
                // ignored. This way the first SQLException is the one converted and thrown.
                if (stmnt != null)
                    try {
                        stmnt.close();
                    } catch (SQLException se2) {
                    }
                try {
                    conn.close();
                } catch (SQLException se2) {
                }
                throw SQLExceptions.getDataStore(se, dict);
            }
            // The range wrapper is added only when the bounds are not the full range of 0 to
            // Long.MAX_VALUE. For example, start 10 and end 20 are wrapped, while 0 and
            // Long.MAX_VALUE return the provider as it is.
            if (start != 0 || end != Long.MAX_VALUE)
                rop = new RangeResultObjectProvider(rop, start, end);
            return rop;
        }

        public String[] getDataStoreActions(AbstractQuery query,
            Object[] params, long start, long end) {
            // Returns the SQL before substitution, so parameter names appear in it instead of '?'.
            return new String[]{ query.getFilter() };
        }

        public Object getOrderingValue(AbstractQuery query, Object[] params,
            Object result, int idx) {
            throw new FatalInternalException();
        }

        public boolean isPacking(AbstractQuery query) {
            return false;
        }

        /**
         * Result types are not known for raw SQL, so any call fails.
         */
        public Class[] getResultTypes(AbstractQuery query) {
            throw new FatalInternalException();
        }

        /**
         * Null here and in the two implicit-type methods below reports nothing: raw SQL has no
         * access paths, implicit parameters or variables.
         */
        public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery query) {
            return null;
        }

        public boolean isAggregate(AbstractQuery query) {
            throw new FatalInternalException();
        }

        public LinkedMap getImplicitParameterTypes(AbstractQuery query) {
            return null;
        }

        public Map getImplicitVariableTypes(AbstractQuery query) {
            return null;
        }
    }
}
