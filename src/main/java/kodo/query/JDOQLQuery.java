/*
 * Runs JDOQL queries by parsing the compiled filter, result, grouping, having and ordering clauses
 * into expression trees and evaluating them against candidate objects. The query also acts as the
 * parser's Resolver, answering parameter and variable lookups from its compilation and finding
 * filter listeners, with user-registered ones taking precedence over two built-in ones. Each
 * executor does all parsing in its constructor, so execution reuses the parsed form. The in-memory
 * executor filters an extent or candidate collection, then groups, applies having, projects,
 * orders, removes duplicates and wraps the list in a result provider. The datastore executor hands
 * its parsed form back to the query's protected executeQuery and getDataStoreActions.
 */
package kodo.query;

import org.apache.commons.collections.map.LinkedMap;
import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.RangeResultObjectProvider;
import com.belridex.rop.ResultObjectProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.Extent;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * A JDOQL implementation of the query interface.
 *
 */
public class JDOQLQuery
    extends AbstractQuery
    implements Resolver
{
    /**
     * The query language for JDOQL queries. The current value is
     * <code>"javax.jdo.query.JDOQL"</code>.
     */
    public static final String LANGUAGE = "javax.jdo.query.JDOQL";

    /**
     * Supplies the localized messages for the UserException and UnsupportedOptionException thrown
     * by the executors.
     */
    private static final Localizer _loc = Localizer.forPackage
        (JDOQLQuery.class);

    /**
     * Shared by every query instance; consulted only after the superclass lookup by tag finds
     * nothing.
     */
    private static final FilterListener[] _listeners = new FilterListener[]
	{
	    new StringContains (),
	    new WildcardMatch (),
	};

    public JDOQLQuery(KodoPersistenceManager pm)
    {
        super(pm);
    }

    public String getLanguage()
    {
        return LANGUAGE;
    }

    protected Executor newInMemoryExecutor(ClassMetaData meta,
        boolean subclasses)
    {
        return new InMemoryExecutor(this, meta, subclasses);
    }

    protected Executor newDataStoreExecutor(ClassMetaData meta,
        boolean subclasses)
    {
        return new DataStoreExecutor(this, meta, subclasses);
    }

    protected ResultObjectProvider executeQuery(ClassMetaData base,
        boolean subs, ExpressionFactory factory, ParsedQuery parsed,
		Object[] params, boolean forceResult, long startIdx, long endIdx)
    {
		throw new UnsupportedOptionException();
	}

    protected String[] getDataStoreActions(ClassMetaData base,
        boolean subs, ExpressionFactory factory, ParsedQuery parsed,
        Object[] params, long startIdx, long endIdx)
	{
	    return null;
	}
    
	protected ExpressionFactory getExpressionFactory(ClassMetaData meta)
	{
        throw new UnsupportedOptionException();
	}

	/**
	 * Linear scan comparing tags with String.equals, so matching is case-sensitive and the first
	 * listener with an equal tag wins; a null or unknown tag returns null.
	 */
	protected FilterListener getStandardFilterListener(String tag)
    {
        for (int i = 0; i < _listeners.length; i++)
            if (_listeners[i].getTag().equals(tag))
                return _listeners[i];
        return null;
    }

    protected AggregateListener getStandardAggregateListener(String tag)
    {
	    return null;
    }

    protected boolean supportsInMemoryExecution()
    {
        return true;
    }

    protected boolean supportsDataStoreExecution()
    {
        return false;
    }

    /**
     * These resolver methods each call getCompilation, so they answer from the compiled parameter
     * and variable declarations rather than from raw query strings.
     */
    public boolean isDeclaredParameter(String name)
    {
        return getCompilation().parameters.containsKey(name);
    }

    public boolean isDeclaredVariable(String name)
    {
        return getCompilation().variables.containsKey(name);
    }

    public int getDeclaredParameterIndex(String name)
    {
        return getCompilation().parameters.indexOf(name);
    }

    public Class getDeclaredParameterClass(String name)
    {
        return (Class) getCompilation().parameters.get(name);
	}

	public Class getDeclaredVariableClass(String name)
	{
        return (Class) getCompilation().variables.get(name);
    }

    /**
     * A listener registered on the query shadows a built-in listener with the same tag.
     */
    public FilterListener getFilterListener(String tag)
    {
        FilterListener listen = super.getFilterListener(tag);
        if (listen != null)
            return listen;
        return getStandardFilterListener(tag);
    }

    public AggregateListener getAggregateListener(String tag)
    {
        AggregateListener listen = super.getAggregateListener(tag);
        if (listen != null)
            return listen;
        return getStandardAggregateListener(tag);
    }

    /**
     * Casts the persistence manager to KodoPersistenceManager, as the executors do, to reach its
     * configuration.
     */
    public JDOConfiguration getConfiguration()
    {
        return ((KodoPersistenceManager) getPersistenceManager()).
            getConfiguration();
    }

    /**
     * Parses once at construction with the expression factory the query returns for the candidate
     * metadata, then delegates execution and action listing to the query, passing that parsed form
     * along.
     */
    private static class DataStoreExecutor
        implements Executor
    {
        private final ClassMetaData _meta;
        private final boolean _subs;
        private final ExpressionFactory _factory;
        private final ParsedQuery _parsed = new ParsedQuery();
        private final ClassMetaData[] _accessPath;
        private final LinkedMap _implicitParams;
        private final Map _implicitVars;
		private Value[] _inMemOrdering;

        public DataStoreExecutor(JDOQLQuery q, ClassMetaData candidate,
            boolean subclasses)
        {
            _meta = candidate;
            _subs = subclasses;
            _factory = q.getExpressionFactory(_meta);
            Compilation comp = q.getCompilation();
            FilterParser parser = new FilterParser(_factory, q, _meta);
            KodoPersistenceManager pm = (KodoPersistenceManager)
				q.getPersistenceManager ();
			// The compatibility setting for quoted numbers is applied before any parse call so
			// that every clause is read under the same rule.
			parser.setCompatibility(pm.getConfiguration().
				getCompatibilityInstance().getQuotedNumbersInJDOQL());
            _parsed.filter = parser.parseExpression(q.getFilter());
            _parsed.results = parser.parseValues(comp.result, true);
            _parsed.distinct = comp.distinct;
            _parsed.grouping = parser.parseValues(comp.grouping, false);
            // Having is parsed only when present, so _parsed.having otherwise stays null.
            if (comp.having != null)
                _parsed.having = parser.parseExpression(comp.having);
            _parsed.ordering = parser.parseValues(comp.ordering, false);
            _parsed.ascending = comp.ascending;
            // Access path, aggregate flag, implicit parameters and implicit variables are read
            // only after all clauses are parsed, so they reflect every clause.
            _accessPath = parser.getAccessPathMetaDatas();
            _parsed.aggregate = parser.isAggregate();
            _implicitParams = parser.numberImplicitParameters();
            _implicitVars = parser.getImplicitVariables();
        }

        public ResultObjectProvider executeQuery(AbstractQuery q, 
            Object[] params, boolean forceResult, long startIdx, long endIdx)
        {
            // Called for its side effect of compiling the query if that has not yet happened.
            q.getCompilation(); // make sure query is compiled
            return ((JDOQLQuery) q).executeQuery(_meta, _subs, _factory,
                _parsed, params, forceResult, startIdx, endIdx);
        }

        public String[] getDataStoreActions(AbstractQuery q, Object[] params,
            long startIdx, long endIdx)
        {
            q.getCompilation(); // make sure query is compiled
            return ((JDOQLQuery) q).getDataStoreActions(_meta, _subs, _factory,
                _parsed, params, startIdx, endIdx);
        }

        /**
         * With a result clause, the ordering clause must equal one of the result clause strings
         * exactly, and that projected column is returned; for result {"name","age"} and
         * ordering[orderIndex] "age", this returns ((Object[]) resultObject)[1]. No match raises a
         * UserException naming the ordering.
         */
        public Object getOrderingValue(AbstractQuery q, Object[] params,
            Object resultObject, int orderIndex)
		{
			Compilation comp = q.getCompilation ();

			// if database ordering includes the original result values,
			// use them to determine the ordering; if not, evaluate the
			// ordering value in-memory
			if (comp.result.length > 0)
			{
				String ordering = comp.ordering[orderIndex];
				for (int i = 0; i < comp.result.length; i++)
					if (ordering.equals(comp.result[i]))
						return ((Object[]) resultObject)[i];

				throw new UserException (_loc.get ("merged-order-with-result",
					q.getClass (), q.getFilter (), ordering));
			}

			// The ordering nodes in _parsed come from the datastore factory, so in-memory Val
			// nodes are built once with an in-memory factory and cached for later calls.
			if (_inMemOrdering == null)
			{
				ExpressionFactory factory = new InMemoryExpressionFactory ();
            	FilterParser parser = new FilterParser(factory, (Resolver) q,
					_meta);
            	KodoPersistenceManager pm = (KodoPersistenceManager)
					q.getPersistenceManager ();
				parser.setCompatibility(pm.getConfiguration().
					getCompatibilityInstance().getQuotedNumbersInJDOQL());
            	_inMemOrdering = parser.parseValues(comp.ordering, false);
			}

			// The result object serves as both candidate and original instance when the ordering
			// value is evaluated.
			Val val = (Val) _inMemOrdering[orderIndex];
			return val.evaluate(resultObject, resultObject,
				(KodoPersistenceManager) q.getPersistenceManager(),
				params);
        }

        public boolean isPacking(AbstractQuery q)
        {
            return false;
        }

        /**
         * Returns null when there is no result clause; otherwise returns one type per result
         * value, in clause order.
         */
        public Class[] getResultTypes(AbstractQuery q)
        {
            if (_parsed.results.length == 0)
                return null;
            Class[] types = new Class[_parsed.results.length];
            for (int i = 0; i < _parsed.results.length; i++)
                types[i] = _parsed.results[i].getType();
            return types;
        }

        public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery q)
        {
            return _accessPath;
        }

        public boolean isAggregate(AbstractQuery q)
        {
            return _parsed.aggregate;
        }

        public LinkedMap getImplicitParameterTypes(AbstractQuery q)
        {
            return _implicitParams;
        }

        public Map getImplicitVariableTypes(AbstractQuery q)
        {
            return _implicitVars;
        }
    }

    /**
     * In-memory executor.
     */
    private static class InMemoryExecutor
        implements Executor
    {
        private final ClassMetaData _meta;
        private final boolean _subs;
        private final InMemoryExpressionFactory _factory;
        private final ParsedQuery _parsed = new ParsedQuery();
        private final Class[] _resultTypes;
        private final ClassMetaData[] _accessPath;
        private final LinkedMap _implicitParams;
        private final Map _implicitVars;

        public InMemoryExecutor(JDOQLQuery q, ClassMetaData candidate,
            boolean subclasses)
        {
            _meta = candidate;
            _subs = subclasses;
            _factory = new InMemoryExpressionFactory();
            Compilation comp = q.getCompilation();
            FilterParser parser = new FilterParser(_factory, q, _meta);
            KodoPersistenceManager pm = (KodoPersistenceManager)
				q.getPersistenceManager ();
			parser.setCompatibility(pm.getConfiguration().
				getCompatibilityInstance().getQuotedNumbersInJDOQL());
			_parsed.filter = parser.parseExpression(q.getFilter());
            _parsed.results = parser.parseValues(comp.result, true);
            _parsed.distinct = comp.distinct;
            _parsed.grouping = parser.parseValues(comp.grouping, false);
            if (comp.having != null)
                _parsed.having = parser.parseExpression(comp.having);
            _parsed.ordering = parser.parseValues(comp.ordering, false);
            _parsed.ascending = comp.ascending;
            _accessPath = parser.getAccessPathMetaDatas();
            _parsed.aggregate = parser.isAggregate();
            _implicitParams = parser.numberImplicitParameters();
            _implicitVars = parser.getImplicitVariables();

            // ensure that if we're projecting, then none of the 
            // result/grouping values involve variables
            if (_parsed.results.length == 0)
                _resultTypes = null;
            else
            {
                _resultTypes = new Class[_parsed.results.length];
                for (int i = 0; i < _parsed.results.length; i++)
                {
                    _resultTypes[i] = _parsed.results[i].getType();
                    assertNotVariable((Val) _parsed.results[i], q);
                }
                for (int i = 0; i < _parsed.grouping.length; i++)
                    assertNotVariable((Val) _parsed.grouping[i], q);
            }
        }

        /**
         * Result and grouping values that use query variables cannot be projected in memory and
         * are rejected with UnsupportedOptionException naming the candidate class and filter.
         */
        private static void assertNotVariable(Val val, AbstractQuery q)
        {
            if (val.hasVariables())
                throw new UnsupportedOptionException(_loc.
                    get("inmem-agg-proj-var", q.getCandidateClass(),
                        q.getFilter()));
        }

        public ResultObjectProvider executeQuery(AbstractQuery q, 
            Object[] params, boolean forceResult, long startIdx, long endIdx)
        {
            // A candidate extent takes precedence over a candidate collection.
            KodoExtent extent = q.getCandidateExtent();
            Iterator itr;
            if (extent != null)
                itr = ((Extent) extent).iterator();
            else
                itr = q.getCandidateCollection().iterator();

            // apply filter
            KodoPersistenceManager pm = (KodoPersistenceManager)
                q.getPersistenceManager();
            List results = new ArrayList();
            Object obj;
            try
            {
                while (itr.hasNext())
                {
                    obj = itr.next();
                    if (_factory.matches(_parsed.filter, _meta, _subs, 
                        obj, q, params))
                        results.add(obj);
                }
            }
            finally
            {
                // The extent iterator is closed in finally so it is released even if a match
                // evaluation throws.
                if (extent != null)
                    ((Extent) extent).close(itr);
            }

            // group
            results = _factory.group(_parsed.grouping, results, q, params);

            // having
            if (_parsed.having != null)
            {
                List matches = new ArrayList(results.size());
                for (itr = results.iterator(); itr.hasNext();)
                {
                    Collection c = (Collection) itr.next();
                    if (_factory.matches(_parsed.having, c, q, params))
                        matches.add(c);
                }
                results = matches;
            }

            // apply projections
            results = _factory.project(_parsed.results, _parsed.ordering,
                _parsed.aggregate, results, q, params);

            // apply ordering
            results = _factory.order(_parsed.ordering, results, q, params);

            // apply distinct
            if (_parsed.distinct)
                results = _factory.distinct(extent != null, results, q);

            // fill the rop with our results
            ResultObjectProvider rop = new ListResultObjectProvider(results);

            // if a range is set, wrap the rop
            if (startIdx != 0 || endIdx != Long.MAX_VALUE)
                rop = new RangeResultObjectProvider(rop, startIdx, endIdx);

            return rop;
        }

        public String[] getDataStoreActions(AbstractQuery q, Object[] params,
            long startIdx, long endIdx)
        {
            return null;
        }

        /**
         * Same result-column matching as the datastore executor, but _parsed.ordering already
         * holds in-memory nodes, so no separate parse is needed.
         */
        public Object getOrderingValue(AbstractQuery q, Object[] params,
            Object resultObject, int orderIndex)
        {
			Compilation comp = q.getCompilation ();

			// if the ordering includes the original result values, then use
			// them to determine the ordering; if not, just evaluate the
			// ordering value in-memory
			if (comp.result.length > 0)
			{
				String ordering = comp.ordering[orderIndex];
				for (int i = 0; i < comp.result.length; i++)
					if (ordering.equals(comp.result[i]))
						return ((Object[]) resultObject)[i];

				throw new UserException (_loc.get ("merged-order-with-result", 
					q.getClass (), q.getFilter (), ordering));
			}

			Val val = (Val) _parsed.ordering[orderIndex];
            return val.evaluate(resultObject, resultObject, (KodoPersistenceManager)
                    q.getPersistenceManager(), params);
        }

        public boolean isPacking(AbstractQuery q)
        {
            return false;
        }

        /**
         * Computed once in the constructor; null when the query has no result clause.
         */
        public Class[] getResultTypes(AbstractQuery q)
        {
            return _resultTypes;
        }

        public ClassMetaData[] getAccessPathMetaDatas(AbstractQuery q)
        {
            return _accessPath;
        }

        public boolean isAggregate(AbstractQuery q)
        {
            return _parsed.aggregate;
        }

        public LinkedMap getImplicitParameterTypes(AbstractQuery q)
        {
            return _implicitParams;
        }

        public Map getImplicitVariableTypes(AbstractQuery q)
        {
            return _implicitVars;
        }
    }
}
