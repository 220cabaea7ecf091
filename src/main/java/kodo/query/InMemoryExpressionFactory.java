package kodo.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Makes expressions and values that are evaluated in memory, and applies
 * a parsed query to a list of candidates: filter, grouping, projection,
 * ordering and distinct.
 */
public class InMemoryExpressionFactory
    implements ExpressionFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (InMemoryExpressionFactory.class);

    public Expression emptyExpression ()
    {
        return new Exp ();
    }

    public Expression asExpression (Value bool)
    {
        return new ValExpression ((Val) bool);
    }

    /**
     * Conjunctions are kept right-nested, so that a variable bound on the
     * left is tried against everything on its right.
     */
    public Expression and (Expression exp1, Expression exp2)
    {
        // Only an instance of exactly Exp counts as the empty expression, so a subclass of Exp is
        // never dropped here; combining the empty expression with exp2 gives exp2 unchanged.
        if (exp1.getClass () == Exp.class)
            return exp2;
        if (exp1 instanceof AndExpression)
        {
            AndExpression and = (AndExpression) exp1;
            // Re-nests the tree to the right: (a && b) && c becomes a && (b && c), however many
            // terms are chained.
            return new AndExpression (and.getExpression1 (),
                (Exp) and (and.getExpression2 (), exp2));
        }
        return new AndExpression ((Exp) exp1, (Exp) exp2);
    }

    public Expression or (Expression exp1, Expression exp2)
    {
        return new OrExpression ((Exp) exp1, (Exp) exp2);
    }

    public Expression not (Expression exp)
    {
        return new NotExpression ((Exp) exp);
    }

    public Expression equal (Value val1, Value val2)
    {
        return new CompareExpression ((Val) val1, (Val) val2,
            CompareExpression.EQUAL);
    }

    public Expression notEqual (Value val1, Value val2)
    {
        return new CompareExpression ((Val) val1, (Val) val2,
            CompareExpression.NOT_EQUAL);
    }

    public Expression lessThan (Value val1, Value val2)
    {
        return new CompareExpression ((Val) val1, (Val) val2,
            CompareExpression.LESS);
    }

    public Expression greaterThan (Value val1, Value val2)
    {
        return new CompareExpression ((Val) val1, (Val) val2,
            CompareExpression.GREATER);
    }

    public Expression lessThanEqual (Value val1, Value val2)
    {
        return new CompareExpression ((Val) val1, (Val) val2,
            CompareExpression.LESS_EQUAL);
    }

    public Expression greaterThanEqual (Value val1, Value val2)
    {
        return new CompareExpression ((Val) val1, (Val) val2,
            CompareExpression.GREATER_EQUAL);
    }

    public Expression contains (Value coll, Value val)
    {
        return new ContainsExpression ((Val) coll, (Val) val);
    }

    public Expression containsKey (Value map, Value key)
    {
        // Reuses the collection test on the map's key set. A null map gives a null collection.
        return new ContainsExpression ((Val) map, (Val) key)
        {
            protected Collection getCollection (Object obj)
            {
                return (obj == null) ? null : ((Map) obj).keySet ();
            }
        };
    }

    public Expression containsValue (Value map, Value val)
    {
        return new ContainsExpression ((Val) map, (Val) val)
        {
            protected Collection getCollection (Object obj)
            {
                return (obj == null) ? null : ((Map) obj).values ();
            }
        };
    }

    public Expression isEmpty (Value val)
    {
        return new IsEmptyExpression ((Val) val);
    }

    public Expression bindVariable (Value var, Value coll)
    {
        return new BindVariableExpression ((BoundVariable) var, (Val) coll);
    }

    public Expression isInstance (Value val, Class cls)
    {
        return new InstanceofExpression ((Val) val, cls);
    }

    public Path newPath ()
    {
        return new CandidatePath (null);
    }

    public Path newPath (Value val)
    {
        return new CandidatePath ((Val) val);
    }

    public Value newConstant (Object val, Object ctype)
    {
        return new InMemoryConstant (val, ctype);
    }

    public Value newParameter (String name, Class type, int index)
    {
        return new Parameter (name, type, index);
    }

    public Value newVariable (String name, Class type)
    {
        return new BoundVariable (name, type);
    }

    public Value add (Value val1, Value val2)
    {
        return new Arithmetic ((Val) val1, (Val) val2, Filters.ADD);
    }

    public Value subtract (Value val1, Value val2)
    {
        return new Arithmetic ((Val) val1, (Val) val2, Filters.SUBTRACT);
    }

    public Value multiply (Value val1, Value val2)
    {
        return new Arithmetic ((Val) val1, (Val) val2, Filters.MULTIPLY);
    }

    public Value divide (Value val1, Value val2)
    {
        return new Arithmetic ((Val) val1, (Val) val2, Filters.DIVIDE);
    }

    public Value mod (Value val1, Value val2)
    {
        return new Arithmetic ((Val) val1, (Val) val2, Filters.MOD);
    }

    public Value sqrt (Value val)
    {
        return new Arithmetic ((Val) val, null, Filters.SQRT);
    }

    public Value abs (Value val)
    {
        return new Arithmetic ((Val) val, null, Filters.ABS);
    }

    public Value newAggregate (AggregateListener listener, Value arg)
    {
        return new Aggregate (listener, (Val) arg);
    }

    public Value newExtension (FilterListener listener, Value target,
        Value args)
    {
        return new Extension (listener, (Val) target, (Val) args);
    }

    public Value newArgumentList (Value args, Value val)
    {
        // An existing argument list is extended in place and returned, so f(a, b, c) builds one
        // flat list rather than nested lists.
        if (args instanceof ArgumentList)
        {
            ((ArgumentList) args).add ((Val) val);
            return args;
        }
        return new ArgumentList ((Val) args, (Val) val);
    }

    ////////////////////////
    // In-memory execution
    ////////////////////////

    /**
     * Whether the candidate is of the queried type and passes the filter.
     */
    public boolean matches (Expression exp, ClassMetaData meta,
        boolean subs, Object candidate, AbstractQuery q, Object[] params)
    {
        // A null candidate never matches, whatever the filter is.
        if (candidate == null)
            return false;
        // With no metadata, the query's candidate class is used. If that is also null, the type
        // check is skipped.
        Class type = (meta == null) ? q.getCandidateClass ()
            : meta.getDescribedType ();
        // With subs, an instance of the type or of any subclass passes. Without it, only the exact
        // class passes.
        if (type != null && ((subs) ? !type.isInstance (candidate)
            : candidate.getClass () != type))
            return false;
        return ((Exp) exp).evaluate (candidate, candidate, getPM (q), params);
    }

    /**
     * Whether the group of candidates passes the given expression.
     */
    public boolean matches (Expression exp, Collection group,
        AbstractQuery q, Object[] params)
    {
        return ((Exp) exp).evaluate (group, getPM (q), params);
    }

    /**
     * Split the candidates into groups of equal grouping values; returns
     * the candidates as they are if there is no grouping.
     */
    public List group (Value[] grouping, List results, AbstractQuery q,
        Object[] params)
    {
        // Without grouping, the same list instance is returned, not a copy.
        if (grouping.length == 0)
            return results;

        KodoPersistenceManager pm = getPM (q);
        // LinkedHashMap keeps the groups in the order their first member was seen.
        Map groups = new LinkedHashMap ();
        Object candidate;
        Object[] key;
        List group;
        for (Iterator itr = results.iterator (); itr.hasNext ();)
        {
            candidate = itr.next ();
            key = new Object[grouping.length];
            for (int i = 0; i < key.length; i++)
                key[i] = ((Val) grouping[i]).evaluate (candidate, candidate,
                    pm, params);
            // Keys are wrapped with Arrays.asList so they compare by content; raw arrays would
            // compare by identity and every candidate would get its own group. Two candidates with
            // grouping values [1, "a"] land in the same group.
            group = (List) groups.get (Arrays.asList (key));
            if (group == null)
            {
                group = new ArrayList ();
                groups.put (Arrays.asList (key), group);
            }
            group.add (candidate);
        }
        return new ArrayList (groups.values ());
    }

    /**
     * Turn candidates or groups into result rows: the value itself for a
     * single result, an array otherwise. Rows are ordered before they are
     * made, as the ordering applies to the candidates.
     */
    public List project (Value[] values, Value[] ordering, boolean aggregate,
        List results, AbstractQuery q, Object[] params)
    {
        if (values.length == 0)
            return results;

        // Grouping is read from the compilation, not from the values passed in.
        boolean grouped = q.getCompilation ().grouping.length > 0;
        // Sorting has to happen before the collapse below, because afterwards results holds a
        // single element. The list is sorted in place, so it must be modifiable.
        sort (ordering, results, grouped, q, params);
        if (aggregate && !grouped)
        {
            // An aggregate without grouping treats all candidates as one group, so exactly one row
            // comes out, even when there are no candidates.
            results = Collections.singletonList (results);
            grouped = true;
        }

        KodoPersistenceManager pm = getPM (q);
        List rows = new ArrayList (results.size ());
        Object item;
        Object[] row;
        for (Iterator itr = results.iterator (); itr.hasNext ();)
        {
            item = itr.next ();
            row = new Object[values.length];
            for (int i = 0; i < row.length; i++)
                row[i] = evaluate ((Val) values[i], item, grouped, pm, params);
            // A single result value is returned bare, not as a one-element array.
            rows.add ((row.length == 1) ? row[0] : row);
        }
        return rows;
    }

    /**
     * Order the candidates; projected results were ordered already.
     */
    public List order (Value[] ordering, List results, AbstractQuery q,
        Object[] params)
    {
        // When there is a result clause, project has already sorted the candidates, and the rows
        // it made can no longer be evaluated against the ordering.
        if (q.getCompilation ().result.length == 0)
            sort (ordering, results, false, q, params);
        return results;
    }

    /**
     * Drop repeated results. Candidates read from an extent are distinct
     * already.
     */
    public List distinct (boolean fromExtent, List results, AbstractQuery q)
    {
        // Only unprojected candidates from an extent are known to be unique. Projected values can
        // repeat even when they come from an extent.
        if (fromExtent && q.getCompilation ().result.length == 0)
            return results;

        Set seen = new HashSet ();
        List distinct = new ArrayList (results.size ());
        Object o;
        for (Iterator itr = results.iterator (); itr.hasNext ();)
        {
            o = itr.next ();
            // Array rows are compared by content, so two rows {1, "a"} count as one.
            if (seen.add ((o instanceof Object[]) ? Arrays.asList ((Object[]) o)
                : o))
                distinct.add (o);
        }
        return distinct;
    }

    private void sort (final Value[] ordering, List results,
        final boolean grouped, AbstractQuery q, final Object[] params)
    {
        if (ordering.length == 0)
            return;

        // ascending is read in step with ordering: asc[i] gives the direction of ordering[i].
        final boolean[] asc = q.getCompilation ().ascending;
        final KodoPersistenceManager pm = getPM (q);
        Collections.sort (results, new Comparator ()
        {
            public int compare (Object a, Object b)
            {
                Object o1, o2;
                int cmp;
                for (int i = 0; i < ordering.length; i++)
                {
                    o1 = evaluate ((Val) ordering[i], a, grouped, pm, params);
                    o2 = evaluate ((Val) ordering[i], b, grouped, pm, params);
                    // nulls go last when ascending
                    if (o1 == null || o2 == null)
                        cmp = (o1 == o2) ? 0 : (o1 == null) ? 1 : -1;
                    else
                    {
                        try
                        {
                            cmp = Filters.compare (o1, o2);
                        }
                        catch (ClassCastException cce)
                        {
                            // Values of types that cannot be compared to each other raise a user
                            // error instead of a raw ClassCastException.
                            throw new UserException (_loc.get ("not-comp",
                                o1, o2));
                        }
                    }
                    // Descending order negates the whole result, so nulls come first then. Later
                    // keys are consulted only on a tie.
                    if (cmp != 0)
                        return (asc[i]) ? cmp : -cmp;
                }
                return 0;
            }
        });
    }

    /**
     * Evaluate a value for a candidate, or for a group of candidates.
     */
    private static Object evaluate (Val val, Object item, boolean grouped,
        KodoPersistenceManager pm, Object[] params)
    {
        // Without grouping, the item is one candidate and serves as both the candidate and the
        // original.
        if (!grouped)
            return val.evaluate (item, item, pm, params);
        try
        {
            // With grouping, the item is a collection of candidates, and the value is taken
            // through Val.first. A failure gives null, which sorts last in ascending order.
            return Val.first (val.eval ((Collection) item, null, pm, params));
        }
        catch (ClassCastException cce)
        {
            return null;
        }
        catch (NullPointerException npe)
        {
            return null;
        }
    }

    private static KodoPersistenceManager getPM (AbstractQuery q)
    {
        return (KodoPersistenceManager) q.getPersistenceManager ();
    }
}
