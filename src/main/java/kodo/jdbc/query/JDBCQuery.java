package kodo.jdbc.query;

import com.belridex.rop.ResultObjectProvider;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.SQLResultObjectProvider;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.query.AggregateListener;
import kodo.query.ExpressionFactory;
import kodo.query.FilterListener;
import kodo.query.JDOQLQuery;
import kodo.query.ParsedQuery;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UnsupportedOptionException;

import serp.util.Localizer;

/**
 * JDOQL query run in the database: the parsed query is translated to a
 * single select over the candidate mapping. The string methods and the
 * aggregates are those that write SQL.
 */
public class JDBCQuery
    extends JDOQLQuery {

    private static final Localizer _loc = Localizer.forPackage
        (JDBCQuery.class);

    /**
     * One instance of each listener is shared by every query of this class.
     */
    private static final FilterListener[] _listeners = new FilterListener[]{
        new JDBCStartsWith (), new JDBCEndsWith (), new JDBCMatches (),
        new JDBCToLowerCase (), new JDBCToUpperCase () };
    private static final AggregateListener[] _aggregates =
        new AggregateListener[]{ new JDBCCount (), new JDBCAverage () };

    public JDBCQuery (KodoPersistenceManager pm) {
        super (pm);
    }

    protected boolean supportsDataStoreExecution () {
        return true;
    }

    /**
     * A mapping without a table of its own is queried in memory, over the
     * extent of its non-virtual mappings.
     */
    protected Executor newDataStoreExecutor (ClassMetaData meta,
        boolean subs) {
        if (meta != null && ((ClassMapping) meta).isVirtualMapping ())
            return newInMemoryExecutor (meta, subs);
        return super.newDataStoreExecutor (meta, subs);
    }

    protected ExpressionFactory getExpressionFactory (ClassMetaData meta) {
        return new JDBCExpressionFactory ((ClassMapping) meta);
    }

    protected FilterListener getStandardFilterListener (String tag) {
        // Tags must match exactly. A tag not found here falls back to the superclass's listeners,
        // and aggregates are looked up the same way.
        for (int i = 0; i < _listeners.length; i++)
            if (_listeners[i].getTag ().equals (tag))
                return _listeners[i];
        return super.getStandardFilterListener (tag);
    }

    protected AggregateListener getStandardAggregateListener (String tag) {
        for (int i = 0; i < _aggregates.length; i++)
            if (_aggregates[i].getTag ().equals (tag))
                return _aggregates[i];
        return super.getStandardAggregateListener (tag);
    }

    protected ResultObjectProvider executeQuery (ClassMetaData base,
        boolean subs, ExpressionFactory factory, ParsedQuery parsed,
        Object[] params, boolean lrs, long startIdx, long endIdx) {
        JDBCStoreManager store = getStore ();
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
            getFetchConfiguration ();
        Select sel = newSelect ((ClassMapping) base, subs,
            (JDBCExpressionFactory) factory, parsed, params, store, fetch);
        // The LRS setting and range apply to execution only; getDataStoreActions sets only the
        // range.
        sel.setLRS (lrs);
        sel.setRange (startIdx, endIdx);
        try {
            Result res = sel.execute (store, fetch);
            // With no result expressions the candidate objects are loaded; otherwise each row is
            // read as the listed result values.
            if (parsed.results.length == 0)
                return new SQLResultObjectProvider ((ClassMapping) base, store,
                    fetch, res);
            JDBCValue[] vals = new JDBCValue[parsed.results.length];
            // Every result must be a JDBCValue, or the copy throws ArrayStoreException.
            System.arraycopy (parsed.results, 0, vals, 0, vals.length);
            return new SQLProjectionResultObjectProvider (store, fetch, res,
                vals);
        } catch (SQLException se) {
            // SQL failures come back as datastore exceptions, translated through the configured
            // dictionary.
            throw SQLExceptions.getDataStore (se, store.getConfiguration ().
                getDBDictionaryInstance ());
        }
    }

    protected String[] getDataStoreActions (ClassMetaData base, boolean subs,
        ExpressionFactory factory, ParsedQuery parsed, Object[] params,
        long startIdx, long endIdx) {
        JDBCStoreManager store = getStore ();
        Select sel = newSelect ((ClassMapping) base, subs,
            (JDBCExpressionFactory) factory, parsed, params, store,
            (JDBCFetchConfiguration) getFetchConfiguration ());
        sel.setRange (startIdx, endIdx);
        // Returns the SQL text that executeQuery would run for the same arguments.
        return new String[]{ sel.toString () };
    }

    private JDBCStoreManager getStore () {
        return (JDBCStoreManager) ((KodoPersistenceManager)
            getPersistenceManager ()).getStoreManager (true);
    }

    /**
     * The select of the parsed query: the filter, the ordering, and the
     * candidates or the result values.
     */
    private Select newSelect (ClassMapping mapping, boolean subs,
        JDBCExpressionFactory factory, ParsedQuery parsed, Object[] params,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        // Grouping and having cannot be written yet, so such queries fail before any SQL is built.
        if (parsed.grouping.length > 0 || parsed.having != null)
            throw new UnsupportedOptionException (_loc.get ("no-grouping"));

        KodoPersistenceManager pm = (KodoPersistenceManager)
            getPersistenceManager ();
        DBDictionary dict = store.getConfiguration ().getDBDictionaryInstance ();
        Map vals = new HashMap ();
        // Parameter values are keyed by their position as an Integer; Parameter looks up its own
        // index in this map.
        for (int i = 0; i < params.length; i++)
            vals.put (new Integer (i), params[i]);

        JDBCExpression exp = (JDBCExpression) parsed.filter;
        // Each ordering wraps the expression built so far, so the last ordering ends up outermost.
        for (int i = 0; i < parsed.ordering.length; i++)
            exp = new OrderExpression (exp, (JDBCValue) parsed.ordering[i],
                parsed.ascending[i]);
        Select sel = new Select (store.getConfiguration ());
        // The whole filter is initialized before its SQL is written, so the joins are settled
        // before any column alias is asked for.
        exp.initialize (pm, sel, new HashMap ());
        SQLBuffer where = new SQLBuffer (dict);
        exp.appendTo (where, pm, vals, null);
        sel.where (where, exp.getJoins ());

        if (parsed.results.length == 0)
            sel.select (mapping, (subs) ? 1 : 0, store, fetch, 0, null);
        for (int i = 0; i < parsed.results.length; i++) {
            JDBCValue val = (JDBCValue) parsed.results[i];
            // Each result is initialized, then given its value, then selected, in that order.
            val.initialize (pm, sel, false);
            val.calculateValue (pm, vals, null);
            val.select (sel, store, fetch);
        }
        // Bound variables can repeat a candidate row once per matching element, so they force a
        // distinct select.
        boolean distinct = parsed.distinct || factory.hasBoundVariables ();
        sel.setDistinct (distinct);
        sel.setAggregate (parsed.aggregate);

        SQLBuffer[] order = new SQLBuffer[parsed.ordering.length];
        boolean[] asc = new boolean[order.length];
        for (int i = 0; i < order.length; i++)
            order[i] = new SQLBuffer (dict);
        // The outermost ordering expression starts at the last index.
        if (order.length > 0)
            exp.appendOrdering (order, asc, order.length - 1, pm, vals);
        for (int i = 0; i < order.length; i++) {
            // a distinct select can only order by what it selects
            if (distinct)
                sel.select (order[i], order[i]);
            sel.orderBy (order[i], asc[i], null);
        }
        return sel;
    }
}
