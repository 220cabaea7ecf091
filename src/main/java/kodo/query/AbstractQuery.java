package kodo.query;

import org.apache.commons.collections.map.LinkedMap;
import com.belridex.rop.ResultList;
import com.belridex.rop.ResultObjectProvider;
import com.belridex.rop.SimpleResultList;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.jdo.Extent;
import javax.jdo.FetchPlan;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.Transaction;

import kodo.meta.ClassMetaData;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Base query: holds the query settings, compiles the declarations and
 * clauses, and runs the query through an {@link Executor} that works in
 * memory or in the datastore. Subclasses supply the executors.
 */
public abstract class AbstractQuery
    implements Query, KodoQuerySPI
{
    private static final Localizer _loc = Localizer.forPackage
        (AbstractQuery.class);

    /**
     * Stateless, so one instance serves every query that sets no provider of its own.
     */
    private static final ResultPackerProvider _defaultPackers =
        new ResultPackerProvider ()
        {
            public ResultPacker newResultPacker (Class candidate,
                String alias, Class resultClass)
            {
                return new ResultPacker (candidate, alias, resultClass);
            }

            public ResultPacker newResultPacker (Class[] types,
                String[] aliases, Class resultClass)
            {
                return new ResultPacker (types, aliases, resultClass);
            }
        };

    /**
     * Parallel to PRIMITIVE_TYPES: entry i names type i.
     */
    private static final String[] PRIMITIVES = new String[]{ "boolean",
        "byte", "char", "short", "int", "long", "float", "double" };
    private static final Class[] PRIMITIVE_TYPES = new Class[]{
        boolean.class, byte.class, char.class, short.class, int.class,
        long.class, float.class, double.class };

    private final transient KodoPersistenceManager _pm;
    private Class _class = null;
    private boolean _subclasses = true;
    private transient KodoExtent _extent = null;
    private transient Collection _collection = null;
    private String _filter = null;
    private String _imports = null;
    private String _params = null;
    private String _vars = null;
    private String _ordering = null;
    private String _result = null;
    private Class _resultClass = null;
    private String _grouping = null;
    private Boolean _unique = null;
    private long _startIdx = 0;
    private long _endIdx = Long.MAX_VALUE;
    private boolean _ignoreCache = false;
    private boolean _unmodifiable = false;
    private final Map _filterListeners = new HashMap ();
    private final Map _aggListeners = new HashMap ();
    private final Map _extensions = new HashMap ();

    private transient FetchConfiguration _fetch = null;
    private transient ResultPackerProvider _packers = null;
    private transient Compilation _compilation = null;
    private transient Executor _inMemExecutor = null;
    private transient Executor _dsExecutor = null;
    private transient Collection _results = null;
    private transient ReentrantLock _lock = null;

    public AbstractQuery (KodoPersistenceManager pm)
    {
        _pm = pm;
        // The ignore-cache setting is taken from the persistence manager once, at creation.
        _ignoreCache = ((PersistenceManager) pm).getIgnoreCache ();
    }

    ///////////
    // Hooks
    ///////////

    /**
     * An executor that evaluates the query over candidates in memory.
     */
    protected abstract Executor newInMemoryExecutor (ClassMetaData meta,
        boolean subclasses);

    /**
     * An executor that runs the query in the datastore.
     */
    protected abstract Executor newDataStoreExecutor (ClassMetaData meta,
        boolean subclasses);

    protected abstract boolean supportsInMemoryExecution ();

    protected abstract boolean supportsDataStoreExecution ();

    /**
     * Check that a candidate class is set.
     */
    protected void assertCandidateClass ()
    {
        if (_class == null)
            throw new UserException (_loc.get ("no-class", getFilter ()));
    }

    /**
     * Check that every parameter is given.
     */
    protected void assertParameters (LinkedMap paramTypes, Map values)
    {
        for (Iterator itr = paramTypes.keySet ().iterator (); itr.hasNext ();)
        {
            Object name = itr.next ();
            if (!values.containsKey (name))
                throw new UserException (_loc.get ("missing-param", name,
                    getFilter ()));
        }
    }

    /**
     * Check the number and the types of the parameters.
     */
    protected void assertParameters (LinkedMap paramTypes, Object[] values)
    {
        // The count must match exactly, implicit parameters included.
        if (values.length != paramTypes.size ())
            throw new UserException (_loc.get ("param-count",
                new Integer (paramTypes.size ()), new Integer (values.length),
                getFilter ()));

        Class type;
        for (int i = 0; i < values.length; i++)
        {
            type = (Class) paramTypes.getValue (i);
            // A null value is rejected only for primitive types. Other values must be instances of
            // the type with primitives wrapped, so an Integer passes for int.
            if ((values[i] == null) ? type.isPrimitive ()
                : !Filters.wrap (type).isInstance (values[i]))
                throw new UserException (_loc.get ("bad-param",
                    paramTypes.get (i), type.getName (), values[i]));
        }
    }

    /**
     * Set the whole query from a single-string JDOQL query of the form
     * <code>SELECT [UNIQUE] [result] [INTO class] [FROM class [EXCLUDE
     * SUBCLASSES]] [WHERE filter] [VARIABLES ...] [PARAMETERS ...]
     * [imports] [GROUP BY ...] [ORDER BY ...] [RANGE start, end]</code>.
     */
    protected void setQueryString (String query)
    {
        // The keys must stay in query-syntax order, since splitKeywords only finds them in this
        // order; parts[k] is the text after keys[k].
        String[] keys = new String[]{ "select", "unique", "into", "from",
            "exclude subclasses", "where", "variables", "parameters",
            "import", "group by", "order by", "range" };
        String[] parts = splitKeywords (query, keys);
        if (parts[0] == null)
            throw new UserException (_loc.get ("bad-query-string", query));

        // Imports are set before any class name is resolved, because toClass looks names up
        // through them.
        if (parts[8] != null)
            declareImports ("import " + parts[8]);
        // The candidate class is set before INTO is resolved, so the result class can be found in
        // the candidate's package.
        if (parts[3] != null)
            setClass (toClass (parts[3]));
        if (parts[4] != null)
            _subclasses = false;
        String result = parts[0];
        // "SELECT UNIQUE ..." leaves parts[0] empty; the result clause then follows UNIQUE.
        if (parts[1] != null)
        {
            setUnique (true);
            result = parts[1];
        }
        if (result.length () > 0)
            setResult (result);
        if (parts[2] != null)
            setResultClass (toClass (parts[2]));
        if (parts[11] != null)
        {
            // RANGE must be two comma-separated numbers; a non-number throws
            // NumberFormatException.
            String[] range = parts[11].split (",");
            if (range.length != 2)
                throw new UserException (_loc.get ("bad-query-string",
                    query));
            setRange (Long.parseLong (range[0].trim ()),
                Long.parseLong (range[1].trim ()));
        }
        // These are set even when absent, clearing any earlier value. An absent EXCLUDE SUBCLASSES
        // leaves the subclass flag as it was.
        setFilter (parts[5]);
        declareVariables (parts[6]);
        declareParameters (parts[7]);
        setGrouping (parts[9]);
        setOrdering (parts[10]);
    }

    ////////////////////////
    // Query settings
    ////////////////////////

    public void setClass (Class cls)
    {
        assertModifiable ();
        _class = cls;
        invalidate ();
    }

    public Class getCandidateClass ()
    {
        // With an extent given and no class set, the extent's class is used.
        if (_class == null && _extent != null)
            return ((Extent) _extent).getCandidateClass ();
        return _class;
    }

    public boolean hasSubclasses ()
    {
        return _subclasses;
    }

    public void setCandidates (Extent candidates)
    {
        assertModifiable ();
        _extent = (KodoExtent) candidates;
        _collection = null;
        // A null extent clears the extent but keeps the class and subclass flag.
        if (candidates != null)
        {
            _class = candidates.getCandidateClass ();
            _subclasses = candidates.hasSubclasses ();
        }
        invalidate ();
    }

    public void setCandidates (Collection candidates)
    {
        assertModifiable ();
        _collection = candidates;
        _extent = null;
        invalidate ();
    }

    /**
     * The extent of the candidates: the one given, or else the extent of
     * the candidate class unless a candidate collection is given.
     */
    public KodoExtent getCandidateExtent ()
    {
        // The extent is looked up on each call and not stored.
        if (_extent == null && _collection == null && _class != null)
            return (KodoExtent) ((PersistenceManager) _pm).getExtent
                (_class, _subclasses);
        return _extent;
    }

    public Collection getCandidateCollection ()
    {
        return _collection;
    }

    public void setFilter (String filter)
    {
        assertModifiable ();
        _filter = filter;
        invalidate ();
    }

    public String getFilter ()
    {
        return _filter;
    }

    public void declareImports (String imports)
    {
        assertModifiable ();
        _imports = imports;
        invalidate ();
    }

    public String getImports ()
    {
        return _imports;
    }

    public void declareParameters (String params)
    {
        assertModifiable ();
        _params = params;
        invalidate ();
    }

    public String getParameters ()
    {
        return _params;
    }

    public void declareVariables (String vars)
    {
        assertModifiable ();
        _vars = vars;
        invalidate ();
    }

    public String getVariables ()
    {
        return _vars;
    }

    public void setOrdering (String ordering)
    {
        assertModifiable ();
        _ordering = ordering;
        invalidate ();
    }

    public String getOrdering ()
    {
        return _ordering;
    }

    public void setResult (String result)
    {
        assertModifiable ();
        _result = result;
        invalidate ();
    }

    public String getResult ()
    {
        return _result;
    }

    public void setResultClass (Class resultClass)
    {
        assertModifiable ();
        _resultClass = resultClass;
    }

    public Class getResultClass ()
    {
        return _resultClass;
    }

    public void setGrouping (String grouping)
    {
        assertModifiable ();
        _grouping = grouping;
        invalidate ();
    }

    public String getGrouping ()
    {
        return _grouping;
    }

    public void setUnique (boolean unique)
    {
        assertModifiable ();
        _unique = (unique) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Unique if so set; by default, aggregate queries without grouping
     * are unique.
     */
    public boolean isUnique ()
    {
        if (_unique != null)
            return _unique.booleanValue ();
        // The default calls isAggregate, which builds an executor and compiles the query.
        return _grouping == null && _result != null && isAggregate ();
    }

    public void setRange (long startIndex, long endIndex)
    {
        assertModifiable ();
        // The start must be non-negative and the end not before it.
        if (startIndex < 0 || endIndex < startIndex)
            throw new UserException (_loc.get ("bad-range",
                new Long (startIndex), new Long (endIndex)));
        _startIdx = startIndex;
        _endIdx = endIndex;
    }

    public void setRange (String range)
    {
        // Exactly two comma-separated numbers are required; null is rejected as a bad range.
        String[] idxs = (range == null) ? new String[0] : range.split (",");
        if (idxs.length != 2)
            throw new UserException (_loc.get ("bad-range", range, ""));
        setRange (Long.parseLong (idxs[0].trim ()),
            Long.parseLong (idxs[1].trim ()));
    }

    public long getStartIndex ()
    {
        return _startIdx;
    }

    public long getEndIndex ()
    {
        return _endIdx;
    }

    public void setIgnoreCache (boolean ignoreCache)
    {
        _ignoreCache = ignoreCache;
    }

    public boolean getIgnoreCache ()
    {
        return _ignoreCache;
    }

    public void addExtension (String key, Object value)
    {
        _extensions.put (key, value);
    }

    public void setExtensions (Map extensions)
    {
        _extensions.clear ();
        if (extensions != null)
            _extensions.putAll (extensions);
    }

    public void setUnmodifiable ()
    {
        _unmodifiable = true;
    }

    public boolean isUnmodifiable ()
    {
        return _unmodifiable;
    }

    public FetchPlan getFetchPlan ()
    {
        throw new UnsupportedOptionException ();
    }

    /**
     * The fetch configuration of this query, a copy of the persistence
     * manager's.
     */
    public FetchConfiguration getFetchConfiguration ()
    {
        // Copied once, so changes to this query's fetch settings leave the persistence manager's
        // untouched.
        if (_fetch == null)
            _fetch = _pm.getFetchConfiguration ().copy ();
        return _fetch;
    }

    public PersistenceManager getPersistenceManager ()
    {
        return (PersistenceManager) _pm;
    }

    public Collection getFilterListeners ()
    {
        return Collections.unmodifiableCollection (_filterListeners.values ());
    }

    public void addFilterListener (FilterListener listener)
    {
        _filterListeners.put (listener.getTag (), listener);
        invalidate ();
    }

    public void removeFilterListener (FilterListener listener)
    {
        // Removed only when this very instance is registered under its tag; invalidates in any
        // case.
        if (_filterListeners.get (listener.getTag ()) == listener)
            _filterListeners.remove (listener.getTag ());
        invalidate ();
    }

    /**
     * The filter listener with the given tag, registered on this query or
     * in the configuration.
     */
    public FilterListener getFilterListener (String tag)
    {
        // Listeners on the query take precedence over configured ones with the same tag.
        FilterListener listen = (FilterListener) _filterListeners.get (tag);
        if (listen != null)
            return listen;
        FilterListener[] conf = _pm.getConfiguration ().
            getFilterListenerInstances ();
        for (int i = 0; conf != null && i < conf.length; i++)
            if (conf[i].getTag ().equals (tag))
                return conf[i];
        return null;
    }

    public Collection getAggregateListeners ()
    {
        return Collections.unmodifiableCollection (_aggListeners.values ());
    }

    public void addAggregateListener (AggregateListener listener)
    {
        _aggListeners.put (listener.getTag (), listener);
        invalidate ();
    }

    public void removeAggregateListener (AggregateListener listener)
    {
        if (_aggListeners.get (listener.getTag ()) == listener)
            _aggListeners.remove (listener.getTag ());
        invalidate ();
    }

    /**
     * The aggregate listener with the given tag, registered on this query
     * or in the configuration.
     */
    public AggregateListener getAggregateListener (String tag)
    {
        AggregateListener listen = (AggregateListener) _aggListeners.get
            (tag);
        if (listen != null)
            return listen;
        AggregateListener[] conf = _pm.getConfiguration ().
            getAggregateListenerInstances ();
        for (int i = 0; conf != null && i < conf.length; i++)
            if (conf[i].getTag ().equals (tag))
                return conf[i];
        return null;
    }

    public void setResultPackerProvider (ResultPackerProvider provider)
    {
        _packers = provider;
    }

    public ResultPackerProvider getResultPackerProvider ()
    {
        return (_packers == null) ? _defaultPackers : _packers;
    }

    /**
     * Set this query from a query string, or copy another query.
     */
    public void setQuery (Object query)
    {
        if (query instanceof String)
        {
            setQueryString ((String) query);
            return;
        }

        KodoQuery q = (KodoQuery) query;
        if (q.getCandidateCollection () != null)
            setCandidates (q.getCandidateCollection ());
        // Class and subclass flag are copied directly, without the modifiable check; the setters
        // that follow invalidate.
        _class = q.getCandidateClass ();
        _subclasses = q.hasSubclasses ();
        setFilter (q.getFilter ());
        declareImports (q.getImports ());
        declareParameters (q.getParameters ());
        declareVariables (q.getVariables ());
        setOrdering (q.getOrdering ());
        setResult (q.getResult ());
        setResultClass (q.getResultClass ());
        setGrouping (q.getGrouping ());
        setRange (q.getStartIndex (), q.getEndIndex ());
        setIgnoreCache (q.getIgnoreCache ());
        // Listeners are added to those already registered, replacing any with the same tag.
        for (Iterator itr = q.getFilterListeners ().iterator ();
            itr.hasNext ();)
            addFilterListener ((FilterListener) itr.next ());
        for (Iterator itr = q.getAggregateListeners ().iterator ();
            itr.hasNext ();)
            addAggregateListener ((AggregateListener) itr.next ());
        // Only the explicit uniqueness is copied, so a query left on the default keeps deriving
        // it.
        if (query instanceof AbstractQuery)
            _unique = ((AbstractQuery) query)._unique;
    }

    public boolean isQueryStringPreferred ()
    {
        return false;
    }

    /**
     * The query as a single JDOQL string.
     */
    public String getQueryString ()
    {
        StringBuffer buf = new StringBuffer ("SELECT");
        // Only an explicit UNIQUE is written. A default-unique aggregate query stays unique when
        // reparsed, since the default is derived again.
        if (_unique != null && _unique.booleanValue ())
            buf.append (" UNIQUE");
        append (buf, "", _result);
        if (_resultClass != null)
            append (buf, "INTO ", _resultClass.getName ());
        if (_class != null)
            append (buf, "FROM ", _class.getName ());
        if (!_subclasses)
            buf.append (" EXCLUDE SUBCLASSES");
        append (buf, "WHERE ", _filter);
        append (buf, "VARIABLES ", _vars);
        append (buf, "PARAMETERS ", _params);
        // Imports are stored with their "import" keyword, so they are appended without one.
        append (buf, "", _imports);
        append (buf, "GROUP BY ", _grouping);
        append (buf, "ORDER BY ", _ordering);
        // The range is written only when it differs from the default of 0 to Long.MAX_VALUE.
        if (_startIdx != 0 || _endIdx != Long.MAX_VALUE)
            buf.append (" RANGE ").append (_startIdx).append (", ").
                append (_endIdx);
        return buf.toString ();
    }

    private static void append (StringBuffer buf, String key, String val)
    {
        if (val != null && val.trim ().length () > 0)
            buf.append (' ').append (key).append (val.trim ());
    }

    ////////////////
    // Compilation
    ////////////////

    public void compile ()
    {
        getExecutor ();
    }

    /**
     * The parsed declarations and clauses of this query, compiled on
     * demand and shared through the configured compilation cache.
     */
    public Compilation getCompilation ()
    {
        if (_compilation != null)
            return _compilation;

        Map cache = _pm.getConfiguration ().
            getQueryCompilationCacheInstance ();
        // The key holds every input newCompilation reads plus the query class, so different query
        // subclasses never share entries. The filter, range and uniqueness are not parsed here and
        // stay out of the key.
        List key = Arrays.asList (new Object[]{ getClass (), _class,
            _imports, _params, _vars, _result, _grouping, _ordering });
        Compilation comp = null;
        // The cache lock is released between get and put, so two threads may compile the same key
        // and the last put stays. A compilation can be shared by other queries, so its arrays and
        // maps must not be modified.
        if (cache != null)
            synchronized (cache)
            {
                comp = (Compilation) cache.get (key);
            }
        if (comp == null)
        {
            comp = newCompilation ();
            if (cache != null)
                synchronized (cache)
                {
                    cache.put (key, comp);
                }
        }
        _compilation = comp;
        return comp;
    }

    private Compilation newCompilation ()
    {
        Compilation comp = new Compilation ();

        List imports = new ArrayList ();
        String[] parts = split (_imports, ';', false);
        for (int i = 0; i < parts.length; i++)
        {
            if (!parts[i].startsWith ("import "))
                throw new UserException (_loc.get ("bad-import", parts[i]));
            // Drops the 7-character "import " prefix. setQueryString adds that prefix back because
            // splitKeywords cuts the keyword off.
            imports.add (parts[i].substring (7).trim ());
        }
        comp.imports = (String[]) imports.toArray (new String[imports.size ()]);

        // Parameters are split on commas with generic brackets respected; variables are split on
        // semicolons.
        parts = split (_params, ',', true);
        for (int i = 0; i < parts.length; i++)
            declare (parts[i], comp.parameters, comp.imports);
        parts = split (_vars, ';', true);
        for (int i = 0; i < parts.length; i++)
            declare (parts[i], comp.variables, comp.imports);

        String result = (_result == null) ? "" : _result.trim ();
        if (result.toLowerCase ().startsWith ("distinct ")
            || result.equalsIgnoreCase ("distinct"))
        {
            comp.distinct = true;
            // "distinct" is 8 characters; a bare "distinct" leaves an empty result and so no
            // result clauses.
            result = result.substring (8).trim ();
        }
        comp.result = split (result, ',', false);
        comp.aliases = new String[comp.result.length];
        for (int i = 0; i < comp.result.length; i++)
        {
            // The leading "x " lets the first key always match at the start, so the clause text
            // lands in as[0] and "as", if present, splits off the alias.
            String[] as = splitKeywords ("x " + comp.result[i],
                new String[]{ "x", "as" });
            comp.result[i] = as[0];
            // Without "as" the alias is the text after the last dot: "this.address.city" gets
            // "city".
            comp.aliases[i] = (as[1] != null) ? as[1]
                : as[0].substring (as[0].lastIndexOf ('.') + 1);
        }

        // The same "x " trick applies: text before "having" is the grouping, and text after it is
        // the having clause.
        String[] grouping = splitKeywords ("x " + ((_grouping == null) ? ""
            : _grouping), new String[]{ "x", "having" });
        comp.grouping = split (grouping[0], ',', false);
        comp.having = grouping[1];

        comp.ordering = split (_ordering, ',', false);
        comp.ascending = new boolean[comp.ordering.length];
        for (int i = 0; i < comp.ordering.length; i++)
        {
            String[] words = comp.ordering[i].split ("\\s+");
            String dir = words[words.length - 1].toLowerCase ();
            // Only the last word decides the direction, and any word starting with "asc" or "desc"
            // counts: "name descending" gives "name", descending. A one-word clause is always
            // ascending and kept whole.
            comp.ascending[i] = words.length < 2 || !dir.startsWith ("desc");
            if (words.length > 1 && (dir.startsWith ("asc")
                || dir.startsWith ("desc")))
                comp.ordering[i] = comp.ordering[i].substring (0,
                    comp.ordering[i].length () - dir.length ()).trim ();
        }
        return comp;
    }

    /**
     * Add a declaration of the form <code>type name</code> to the map.
     */
    private void declare (String decl, Map map, String[] imports)
    {
        // The type is everything before the last space and the name is the rest:
        // "java.util.Map<String, Integer> m" declares m as Map. A declaration without a space, or
        // whose type does not load, is rejected. A repeated name replaces the earlier type.
        int idx = decl.lastIndexOf (' ');
        Class type = (idx == -1) ? null
            : toClass (decl.substring (0, idx).trim (), imports);
        if (type == null)
            throw new UserException (_loc.get ("bad-decl", decl));
        map.put (decl.substring (idx + 1), type);
    }

    /**
     * Resolve a class name used in this query: primitives, arrays, full
     * names, imports, the candidate's package and java.lang.
     */
    public Class toClass (String name)
    {
        return toClass (name, getCompilation ().imports);
    }

    private Class toClass (String name, String[] imports)
    {
        // Generic arguments are dropped; only the raw class is resolved.
        int generic = name.indexOf ('<');
        if (generic != -1)
            name = name.substring (0, generic).trim ();
        if (name.endsWith ("[]"))
        {
            Class comp = toClass (name.substring (0, name.length () - 2).
                trim (), imports);
            return (comp == null) ? null
                : Array.newInstance (comp, 0).getClass ();
        }
        for (int i = 0; i < PRIMITIVES.length; i++)
            if (PRIMITIVES[i].equals (name))
                return PRIMITIVE_TYPES[i];

        List names = new ArrayList ();
        names.add (name);
        int dot = name.lastIndexOf ('.');
        // A dotted name is also tried as a nested class: "a.B.C", then "a.B$C".
        if (dot != -1)
            names.add (name.substring (0, dot) + "$" + name.substring (dot + 1));
        else
        {
            for (int i = 0; i < imports.length; i++)
            {
                // Single-type imports go to the front, so they win over on-demand imports, the
                // candidate's package and java.lang, which are tried in that order.
                if (imports[i].endsWith ("." + name))
                    names.add (0, imports[i]);
                else if (imports[i].endsWith (".*"))
                    names.add (imports[i].substring (0,
                        imports[i].length () - 1) + name);
            }
            if (_class != null && _class.getName ().indexOf ('.') != -1)
                names.add (_class.getName ().substring (0,
                    _class.getName ().lastIndexOf ('.') + 1) + name);
            names.add ("java.lang." + name);
        }

        // The candidate's loader is preferred so names resolve alongside it. The context loader
        // covers a missing candidate or one loaded by the bootstrap loader.
        ClassLoader loader = (_class != null
            && _class.getClassLoader () != null) ? _class.getClassLoader ()
            : Thread.currentThread ().getContextClassLoader ();
        for (Iterator itr = names.iterator (); itr.hasNext ();)
        {
            try
            {
                // Loads without running static initializers. Classes that are missing or fail to
                // link are skipped, and null means no name loaded.
                return Class.forName ((String) itr.next (), false, loader);
            }
            catch (ClassNotFoundException cnfe)
            {
            }
            catch (LinkageError le)
            {
            }
        }
        return null;
    }

    /**
     * Split on the separator outside of quotes and parentheses (and angle
     * brackets for declarations); trims the parts and drops empty ones.
     */
    private static String[] split (String str, char sep, boolean decl)
    {
        List parts = new ArrayList ();
        if (str != null)
        {
            int depth = 0;
            char quote = 0;
            int start = 0;
            char c;
            for (int i = 0; i <= str.length (); i++)
            {
                // Running one step past the end with a virtual separator flushes the last part.
                // Example: split("a, (b, c), 'd,e'", ',', false) gives "a", "(b, c)" and "'d,e'".
                c = (i == str.length ()) ? sep : str.charAt (i);
                if (quote != 0)
                {
                    if (c == quote)
                        quote = 0;
                }
                else if (c == '"' || c == '\'')
                    quote = c;
                else if (c == '(' || (decl && c == '<'))
                    depth++;
                else if (c == ')' || (decl && c == '>'))
                    depth--;
                else if (c == sep && depth == 0)
                {
                    String part = str.substring (start, Math.min (i,
                        str.length ())).trim ();
                    // Empty parts are dropped, so a trailing or doubled separator adds nothing;
                    // null input gives an empty array.
                    if (part.length () > 0)
                        parts.add (part);
                    start = i + 1;
                }
            }
        }
        return (String[]) parts.toArray (new String[parts.size ()]);
    }

    /**
     * Find the given keywords, in their order, outside of quotes and
     * parentheses, and return the trimmed text following each keyword
     * found; null for the keywords not found.
     */
    private static String[] splitKeywords (String str, String[] keys)
    {
        String[] parts = new String[keys.length];
        // Matching runs on a lower-cased copy, so keys must be given in lower case; the returned
        // text keeps its original case. Multi-word keys match only with the exact spacing they are
        // written with.
        String lower = str.toLowerCase ();
        int[] starts = new int[keys.length];
        Arrays.fill (starts, -1);
        int depth = 0;
        char quote = 0;
        int key = 0;
        char c;
        // Keywords are matched only in the order of keys. After one is found, the search goes on
        // with the later entries only, so an earlier key appearing further on is left as ordinary
        // text.
        for (int i = 0; i < str.length () && key < keys.length; i++)
        {
            c = str.charAt (i);
            if (quote != 0)
            {
                if (c == quote)
                    quote = 0;
                continue;
            }
            if (c == '"' || c == '\'')
                quote = c;
            else if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            // A keyword must start at depth zero, at the start or right after whitespace, and must
            // be followed by whitespace or the end. So "fromage" and "x.from" never match "from".
            if (depth != 0 || (i > 0 && !Character.isWhitespace
                (str.charAt (i - 1))))
                continue;

            for (int k = key; k < keys.length; k++)
            {
                int end = i + keys[k].length ();
                if (lower.startsWith (keys[k], i) && (end == str.length ()
                    || Character.isWhitespace (str.charAt (end))))
                {
                    starts[k] = i;
                    key = k + 1;
                    // Skips past the matched keyword so its own letters cannot start another
                    // match.
                    i = end - 1;
                    break;
                }
            }
        }

        for (int k = 0; k < keys.length; k++)
        {
            if (starts[k] == -1)
                continue;
            int end = str.length ();
            for (int n = k + 1; n < keys.length; n++)
                if (starts[n] != -1)
                {
                    end = starts[n];
                    break;
                }
            // Each part runs from the end of its keyword to the start of the next keyword found.
            // Example: "SELECT UNIQUE count(this) FROM a.B WHERE x > 1" gives "" for select,
            // "count(this)" for unique, "a.B" for from and "x > 1" for where.
            parts[k] = str.substring (starts[k] + keys[k].length (), end).
                trim ();
        }
        return parts;
    }

    private void invalidate ()
    {
        // Dropping the compilation and both executors makes the next use recompile. Settings read
        // only at execution time (result class, uniqueness, range, ignore-cache) do not call this.
        _compilation = null;
        _inMemExecutor = null;
        _dsExecutor = null;
    }

    private void assertModifiable ()
    {
        if (_unmodifiable)
            throw new UserException (_loc.get ("unmodifiable"));
    }

    /**
     * The executor for the current settings: in memory for a candidate
     * collection or when the datastore cannot run the query.
     */
    private Executor getExecutor ()
    {
        // The choice is made on every call; each kind of executor stays cached until invalidated.
        boolean inMem = _collection != null || !supportsDataStoreExecution ();
        if (inMem && !supportsInMemoryExecution ())
            throw new UnsupportedOptionException (_loc.get ("no-inmem",
                getLanguage ()));

        ClassMetaData meta = (_class == null) ? null : _pm.getConfiguration ().
            getMetaDataRepository ().getMetaData (_class,
            _pm.getClassLoader (), false);
        if (inMem)
        {
            if (_inMemExecutor == null)
                _inMemExecutor = newInMemoryExecutor (meta, _subclasses);
            return _inMemExecutor;
        }
        if (_dsExecutor == null)
            _dsExecutor = newDataStoreExecutor (meta, _subclasses);
        return _dsExecutor;
    }

    //////////////////////////
    // Compiled information
    //////////////////////////

    public boolean isAggregate ()
    {
        return getExecutor ().isAggregate (this);
    }

    public ClassMetaData[] getAccessPathMetaDatas ()
    {
        return getExecutor ().getAccessPathMetaDatas (this);
    }

    public String[] getImportPackages ()
    {
        String[] imports = getCompilation ().imports;
        String[] pkgs = new String[imports.length];
        // "a.b.C" and "a.b.*" both give "a.b"; a name without a dot gives "".
        for (int i = 0; i < imports.length; i++)
            pkgs[i] = imports[i].substring (0, Math.max (0,
                imports[i].lastIndexOf ('.')));
        return pkgs;
    }

    /**
     * The declared parameters followed by the implicit ones.
     */
    public LinkedMap getParameterTypes ()
    {
        // Copied so the shared compilation's map is not altered.
        LinkedMap types = new LinkedMap (getCompilation ().parameters);
        LinkedMap implicit = getExecutor ().getImplicitParameterTypes (this);
        if (implicit != null && !implicit.isEmpty ())
        {
            // Implicit parameters are allowed only when none are declared.
            if (!types.isEmpty ())
                throw new UserException (_loc.get ("mixed-params",
                    getFilter ()));
            types.putAll (implicit);
        }
        return types;
    }

    public Map getVariableTypes ()
    {
        Map types = new HashMap (getCompilation ().variables);
        Map implicit = getExecutor ().getImplicitVariableTypes (this);
        if (implicit != null)
            types.putAll (implicit);
        return types;
    }

    public String[] getOrderingClauses ()
    {
        return getCompilation ().ordering;
    }

    public boolean[] getAscending ()
    {
        return getCompilation ().ascending;
    }

    public String[] getResultClauses ()
    {
        return getCompilation ().result;
    }

    public Class[] getResultTypes ()
    {
        Class[] types = getExecutor ().getResultTypes (this);
        return (types == null) ? new Class[0] : types;
    }

    public String[] getAliases ()
    {
        return getCompilation ().aliases;
    }

    /**
     * No single alias is given to the results of this query.
     */
    public String getAlias ()
    {
        return null;
    }

    public boolean isDistinct ()
    {
        return getCompilation ().distinct;
    }

    public String[] getGroupingClauses ()
    {
        return getCompilation ().grouping;
    }

    public String getHaving ()
    {
        return getCompilation ().having;
    }

    ///////////////
    // Execution
    ///////////////

    public Object execute ()
    {
        return executeWithArray (new Object[0]);
    }

    public Object execute (Object param)
    {
        return executeWithArray (new Object[]{ param });
    }

    public Object execute (Object param1, Object param2)
    {
        return executeWithArray (new Object[]{ param1, param2 });
    }

    public Object execute (Object param1, Object param2, Object param3)
    {
        return executeWithArray (new Object[]{ param1, param2, param3 });
    }

    public Object executeWithArray (Object[] params)
    {
        return execute (params, null);
    }

    public Object executeWithMap (Map params)
    {
        return execute (null, params);
    }

    public String[] getDataStoreActions (Map params)
    {
        lock ();
        try
        {
            Executor ex = getExecutor ();
            String[] actions = ex.getDataStoreActions (this,
                toParameterArray (params), _startIdx, _endIdx);
            return (actions == null) ? new String[0] : actions;
        }
        finally
        {
            unlock ();
        }
    }

    public long deletePersistentAll ()
    {
        return delete (execute ());
    }

    public long deletePersistentAll (Object[] params)
    {
        return delete (executeWithArray (params));
    }

    public long deletePersistentAll (Map params)
    {
        return delete (executeWithMap (params));
    }

    private long delete (Object result)
    {
        // The results are copied before the list is closed, since closing releases the result
        // list. A null result deletes nothing, and a single object, as from a unique query, counts
        // as one.
        Collection objs = (result instanceof Collection)
            ? new ArrayList ((Collection) result)
            : (result == null) ? Collections.EMPTY_LIST
            : Collections.singletonList (result);
        close (result);
        ((PersistenceManager) _pm).deletePersistentAll (objs);
        return objs.size ();
    }

    private Object execute (Object[] params, Map map)
    {
        lock ();
        try
        {
            if (((PersistenceManager) _pm).isClosed ())
                throw new UserException (_loc.get ("closed-pm"));
            if (_collection == null)
                assertCandidateClass ();

            Executor ex = getExecutor ();
            // Named parameters are checked while being ordered. Positional ones are checked here
            // against the declared and implicit types.
            if (map != null)
                params = toParameterArray (map);
            else
                assertParameters (getParameterTypes (), params);
            // Identity with the cached datastore executor tells which kind was chosen; only
            // datastore runs flush pending changes.
            if (ex == _dsExecutor)
                flush ();

            ResultObjectProvider rop = ex.executeQuery (this, params, false,
                _startIdx, _endIdx);
            // Wrapped only when the executor does not build result-class instances itself. With
            // result clauses each row is packed as an array of values.
            if (_resultClass != null && !ex.isPacking (this))
                rop = new PackingResultObjectProvider (rop,
                    newResultPacker (), getResultTypes ().length > 0);
            // Unique results are read and closed at once and not tracked; list results are kept
            // for closeAll.
            if (isUnique ())
                return getUniqueResult (rop);

            ResultList res = new SimpleResultList (rop);
            if (_results == null)
                _results = new LinkedList ();
            _results.add (res);
            return res;
        }
        finally
        {
            unlock ();
        }
    }

    /**
     * The parameter array for parameters given by name.
     */
    private Object[] toParameterArray (Map map)
    {
        LinkedMap types = getParameterTypes ();
        if (map == null)
            map = Collections.EMPTY_MAP;
        // Checks first that every name is present, then orders the values as declared and checks
        // their types; extra map entries are ignored. Example: declared "String n, int a" and map
        // {a=3, n="x"} give {"x", 3}.
        assertParameters (types, map);
        Object[] params = new Object[types.size ()];
        for (int i = 0; i < params.length; i++)
            params[i] = map.get (types.get (i));
        assertParameters (types, params);
        return params;
    }

    /**
     * Flush changes before running in the datastore, as configured.
     */
    private void flush ()
    {
        Transaction tx = ((PersistenceManager) _pm).currentTransaction ();
        int mode = _pm.getConfiguration ().getFlushBeforeQueriesConstant ();
        // Never flushes when the cache is ignored or outside an active transaction. Mode 0 flushes
        // in any active transaction and mode 2 only in a non-optimistic one; any other mode never
        // flushes.
        if (!_ignoreCache && tx.isActive () && (mode == 0
            || (mode == 2 && !tx.getOptimistic ())))
            ((PersistenceManager) _pm).flush ();
    }

    private ResultPacker newResultPacker ()
    {
        Class[] types = getResultTypes ();
        if (types.length == 0)
            return getResultPackerProvider ().newResultPacker
                (getCandidateClass (), getAlias (), _resultClass);
        return getResultPackerProvider ().newResultPacker (types,
            getAliases (), _resultClass);
    }

    private Object getUniqueResult (ResultObjectProvider rop)
    {
        try
        {
            rop.open ();
            // No row gives null and a second row is an error. Checked exceptions go to the
            // provider, and null is returned only when handleCheckedException returns normally.
            if (!rop.next ())
                return null;
            Object single = rop.getResultObject ();
            if (rop.next ())
                throw new UserException (_loc.get ("not-unique",
                    getCandidateClass (), getFilter ()));
            return single;
        }
        catch (RuntimeException re)
        {
            throw re;
        }
        catch (Exception e)
        {
            rop.handleCheckedException (e);
            return null;
        }
        finally
        {
            try
            {
                // Close failures are swallowed so they cannot replace the result or an exception
                // already thrown.
                rop.close ();
            }
            catch (Exception e)
            {
            }
        }
    }

    public void close (Object result)
    {
        if (result instanceof ResultList)
        {
            ((ResultList) result).close ();
            // Only result lists are tracked; other results, such as unique ones, are ignored.
            if (_results != null)
                _results.remove (result);
        }
    }

    public void closeAll ()
    {
        if (_results == null)
            return;
        for (Iterator itr = _results.iterator (); itr.hasNext ();)
            ((ResultList) itr.next ()).close ();
        _results.clear ();
    }

    public void closeResources ()
    {
        closeAll ();
    }

    public void lock ()
    {
        // The lock is created lazily under this object's monitor; being transient, it is also null
        // after deserialization. It is reentrant, so a thread holding it may make nested query
        // calls.
        synchronized (this)
        {
            if (_lock == null)
                _lock = new ReentrantLock ();
        }
        _lock.lock ();
    }

    public void unlock ()
    {
        _lock.unlock ();
    }

    /**
     * Runs a compiled query. Executors are made by the query for its
     * candidate metadata, in memory or in the datastore.
     */
    public static interface Executor
    {
        /**
         * Run the query with parameters given in positional order.
         *
         * @param lrs whether to read the results as a large result set
         */
        public ResultObjectProvider executeQuery (AbstractQuery q,
            Object[] params, boolean lrs, long startIdx, long endIdx);

        /**
         * The commands the datastore would run, or null.
         */
        public String[] getDataStoreActions (AbstractQuery q,
            Object[] params, long startIdx, long endIdx);

        /**
         * The value of the given ordering for a result object.
         */
        public Object getOrderingValue (AbstractQuery q, Object[] params,
            Object resultObject, int orderIndex);

        /**
         * Whether the results are already instances of the result class.
         */
        public boolean isPacking (AbstractQuery q);

        /**
         * The types of the result values, or null without result clause.
         */
        public Class[] getResultTypes (AbstractQuery q);

        public ClassMetaData[] getAccessPathMetaDatas (AbstractQuery q);

        public boolean isAggregate (AbstractQuery q);

        public LinkedMap getImplicitParameterTypes (AbstractQuery q);

        public Map getImplicitVariableTypes (AbstractQuery q);
    }

    /**
     * The declarations and clauses of a query, split from their strings.
     */
    public static class Compilation
        implements Serializable
    {
        /**
         * Declared parameter types by name, in order of declaration.
         */
        public LinkedMap parameters = new LinkedMap ();

        /**
         * Declared variable types by name.
         */
        public Map variables = new HashMap ();

        /**
         * Imported class names and packages (ending in <code>.*</code>).
         */
        public String[] imports = new String[0];
        /**
         * result and aliases have equal length, as do ordering and ascending.
         */
        public String[] result = new String[0];
        public String[] aliases = new String[0];
        public boolean distinct = false;
        public String[] grouping = new String[0];
        public String having = null;
        public String[] ordering = new String[0];
        public boolean[] ascending = new boolean[0];
    }

    /**
     * Packs the objects of a provider with a result packer.
     */
    private static class PackingResultObjectProvider
        implements ResultObjectProvider
    {
        private final ResultObjectProvider _delegate;
        private final ResultPacker _packer;
        private final boolean _projection;

        public PackingResultObjectProvider (ResultObjectProvider delegate,
            ResultPacker packer, boolean projection)
        {
            _delegate = delegate;
            _packer = packer;
            _projection = projection;
        }

        public Object getResultObject ()
            throws Exception
        {
            Object o = _delegate.getResultObject ();
            if (!_projection)
                return _packer.pack (o);
            // A single value is wrapped in a one-element array so the packer always receives one
            // array per row.
            return _packer.pack ((o instanceof Object[]) ? (Object[]) o
                : new Object[]{ o });
        }

        public boolean supportsRandomAccess ()
        {
            return _delegate.supportsRandomAccess ();
        }

        public void open ()
            throws Exception
        {
            _delegate.open ();
        }

        public boolean next ()
            throws Exception
        {
            return _delegate.next ();
        }

        public boolean absolute (int pos)
            throws Exception
        {
            return _delegate.absolute (pos);
        }

        public int size ()
            throws Exception
        {
            return _delegate.size ();
        }

        public void reset ()
            throws Exception
        {
            _delegate.reset ();
        }

        public void close ()
            throws Exception
        {
            _delegate.close ();
        }

        public void handleCheckedException (Exception e)
        {
            _delegate.handleCheckedException (e);
        }
    }
}
