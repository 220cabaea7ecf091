package kodo.query;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kodo.conf.JDOConfiguration;
import kodo.conf.KodoCompatibilityImpl;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * JDOQL evaluated in memory over a plain collection of strings or numbers.
 */
public class TestInMemoryQuery
{
    /**
     * Results keep this order unless an ordering is set. The capital in "Banana" exercises the
     * case functions and case-sensitive sorting.
     */
    private static final List WORDS = Arrays.asList (new String[]{ "apple",
        "Banana", "cherry", "apricot" });

    /**
     * An instance of the interface answering from the given map by method
     * name; other methods answer null or false.
     */
    private static Object stub (Class iface, final Map answers)
    {
        return Proxy.newProxyInstance (iface.getClassLoader (),
            new Class[]{ iface }, new InvocationHandler ()
            {
                public Object invoke (Object proxy, Method m, Object[] args)
                {
                    if (answers.containsKey (m.getName ()))
                        return answers.get (m.getName ());
                    return (m.getReturnType () == boolean.class)
                        ? Boolean.FALSE : null;
                }
            });
    }

    /**
     * A persistence manager with a configuration answering what in-memory
     * queries over classes without metadata ask.
     */
    private static KodoPersistenceManager newPM ()
    {
        Map conf = new HashMap ();
        conf.put ("getCompatibilityInstance", new KodoCompatibilityImpl ());
        conf.put ("getMetaDataRepository", stub (JDOMetaDataRepository.class,
            new HashMap ()));
        Map pm = new HashMap ();
        pm.put ("getConfiguration", stub (JDOConfiguration.class, conf));
        return (KodoPersistenceManager) stub (KodoPersistenceManager.class,
            pm);
    }

    private static JDOQLQuery newQuery (Class cls, Collection candidates,
        String filter)
    {
        JDOQLQuery q = new JDOQLQuery (newPM ());
        q.setClass (cls);
        q.setCandidates (candidates);
        q.setFilter (filter);
        return q;
    }

    private static List words (String filter)
    {
        return new ArrayList ((Collection) newQuery (String.class, WORDS,
            filter).execute ());
    }

    @Test
    public void testFunctions ()
    {
        assertEquals (Arrays.asList (new String[]{ "apple", "apricot" }),
            words ("this.startsWith (\"ap\")"));
        assertEquals (Arrays.asList (new String[]{ "cherry" }),
            words ("this.endsWith ('y')"));
        // matches tests the whole string: "apricot" ends in t, so only "apple" passes.
        assertEquals (Arrays.asList (new String[]{ "apple" }),
            words ("this.matches (\"a.*e\")"));
        assertEquals (Arrays.asList (new String[]{ "Banana" }),
            words ("this.toLowerCase () == \"banana\""));
        // this == null is never true for these candidates, so only the uppercase comparison
        // selects.
        assertEquals (Arrays.asList (new String[]{ "cherry" }),
            words ("this.toUpperCase () == \"CHERRY\" || this == null"));
        assertEquals (Arrays.asList (new String[]{ "apricot" }),
            words ("this.stringContains (\"ric\")"));
        // ? matches one character and * the rest: "Banana" is B, then "an", then "ana".
        assertEquals (Arrays.asList (new String[]{ "Banana" }),
            words ("this.wildcardMatch (\"?an*\") && !this.startsWith (\"x\")"));

        List nums = Arrays.asList (new Integer[]{ new Integer (1),
            new Integer (4), new Integer (9), new Integer (16) });
        // The roots of 9 and 16 are 3 and 4, both above 2. The root of 4 is exactly 2 and fails.
        assertEquals (Arrays.asList (new Integer[]{ new Integer (9),
            new Integer (16) }), new ArrayList ((Collection) newQuery
            (Integer.class, nums, "Math.sqrt (this) > 2").execute ()));
    }

    @Test
    public void testParametersAndOrdering ()
    {
        // Descending order puts "apricot" before "apple".
        JDOQLQuery q = newQuery (String.class, WORDS, "this.startsWith (p)");
        q.declareParameters ("String p");
        q.setOrdering ("this descending");
        assertEquals (Arrays.asList (new String[]{ "apricot", "apple" }),
            new ArrayList ((Collection) q.execute ("a")));

        // :skip is an implicit parameter bound by position. Ordered by lowercase without Banana,
        // the list is apple, apricot, cherry, and the range 1 to 3 keeps indexes 1 and 2.
        q = newQuery (String.class, WORDS, "this != :skip");
        q.setOrdering ("this.toLowerCase () ascending");
        q.setRange (1, 3);
        assertEquals (Arrays.asList (new String[]{ "apricot", "cherry" }),
            new ArrayList ((Collection) q.execute ("Banana")));

        try
        {
            // p is neither declared nor marked with a colon, so passing a value fails.
            newQuery (String.class, WORDS, "this == p").execute (
                new Integer (1));
            fail ("undeclared parameter used by name");
        }
        catch (UserException ue)
        {
        }
    }

    /**
     * A field whose name starts with "desc" is no direction keyword.
     */
    @Test
    public void testOrderingByDescField ()
    {
        JDOQLQuery q = newQuery (String.class, WORDS, null);
        // desc counts as a direction only as a whole word: "description" stays a field, and
        // "this.descr desc" is descending.
        q.setOrdering ("description, this.descr desc");
        assertTrue (q.getAscending ()[0]);
        assertFalse (q.getAscending ()[1]);
        assertEquals ("description", q.getOrderingClauses ()[0]);
    }

    @Test
    public void testAggregates ()
    {
        List nums = Arrays.asList (new Integer[]{ new Integer (1),
            new Integer (4), new Integer (9), new Integer (16) });
        JDOQLQuery q = newQuery (Integer.class, nums, "this > 1");
        // Values above 1 are 4, 9 and 16, so the count is 3 and the average is 29/3. compareTo
        // checks that the result equals 9.66667 in value regardless of scale.
        q.setResult ("count (this), avg (this)");
        Object[] res = (Object[]) q.execute ();
        assertEquals (new Long (3), res[0]);
        assertEquals (0, new BigDecimal ("9.66667").compareTo
            ((BigDecimal) res[1]));
    }

    @Test
    public void testParseErrors ()
    {
        // These cases are an unclosed parenthesis, a missing operand, an unknown method, + on a
        // string, and an unclosed literal. Each message must quote the filter.
        String[] bad = new String[]{ "this.startsWith (\"a\"", "this ==",
            "this.unknown ()", "this + 1", "\"open" };
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                newQuery (String.class, WORDS, bad[i]).compile ();
                fail (bad[i]);
            }
            catch (UserException ue)
            {
                assertTrue (ue.getMessage ().indexOf (bad[i]) != -1);
            }
        }
    }
}
