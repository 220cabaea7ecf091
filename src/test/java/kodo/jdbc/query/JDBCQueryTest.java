package kodo.jdbc.query;

import com.belridex.rop.ResultObjectProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jdo.PersistenceManager;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.query.AggregateListener;
import kodo.query.FilterListener;
import kodo.query.FilterParser;
import kodo.query.ParsedQuery;
import kodo.query.Resolver;
import kodo.runtime.Item;
import kodo.runtime.KodoPersistenceManager;
import kodo.test.DirectFactory;
import kodo.test.KodoTestCase;

/**
 * JDOQL translated to SQL and run in HSQLDB. The query is parsed and run
 * through its executor's hooks directly, behind the licence check of the
 * query compilation.
 */
public class JDBCQueryTest
    extends KodoTestCase
    implements Resolver {

    /**
     * One factory for the whole test; every getPM call asks it for a new manager.
     */
    private final DirectFactory _pmf = new DirectFactory (getProperties
        (null));
    private JDBCQuery _q;
    private ClassMapping _mapping;

    /**
     * Each test starts from the same four items: Anna 4, anton 9, Bert 16 and Cleo 1. Every stored
     * Item, subclasses included, is deleted first so earlier runs cannot change the counts.
     */
    protected void setUp ()
        throws Exception {
        super.setUp ();
        PersistenceManager pm = getPM ();
        pm.currentTransaction ().begin ();
        List old = new ArrayList ();
        for (Iterator itr = pm.getExtent (Item.class, true).iterator ();
            itr.hasNext ();)
            old.add (itr.next ());
        pm.deletePersistentAll (old);
        pm.makePersistent (new Item ("Anna", 4));
        pm.makePersistent (new Item ("anton", 9));
        Item bert = new Item ("Bert", 16);
        // Cleo is never passed to makePersistent; she is stored only through Bert's reference.
        bert.setOther (new Item ("Cleo", 1));
        pm.makePersistent (bert);
        pm.currentTransaction ().commit ();

        _q = new JDBCQuery (getPM ());
        _mapping = (ClassMapping) getConfiguration ().getMetaDataRepository ().
            getMetaData (Item.class, null, true);
    }

    /**
     * Builds the parsed query by hand so executeQuery can be called directly. result is a comma
     * list of result expressions; order is at most one expression.
     */
    private ParsedQuery parse (JDBCExpressionFactory fact, String filter,
        String result, String order) {
        FilterParser parser = new FilterParser (fact, this, _mapping);
        ParsedQuery parsed = new ParsedQuery ();
        parsed.filter = parser.parseExpression (filter);
        // "count(this), avg(qty)" splits into two expressions, the second keeping its leading
        // space.
        parsed.results = parser.parseValues ((result == null) ? new String[0]
            : result.split (","), true);
        parsed.grouping = parser.parseValues (new String[0], false);
        parsed.ordering = parser.parseValues ((order == null)
            ? new String[0] : new String[]{ order }, false);
        // A new boolean array is all false, which testParameterOrderingAndSQL relies on for [9, 4]
        // and the DESC suffix.
        parsed.ascending = new boolean[parsed.ordering.length]; // descending
        parsed.aggregate = parser.isAggregate ();
        return parsed;
    }

    /**
     * Runs over the whole range 0 to Long.MAX_VALUE and reads every row before closing the
     * provider.
     */
    private List run (String filter, String result, String order,
        Object[] params)
        throws Exception {
        JDBCExpressionFactory fact = new JDBCExpressionFactory (_mapping);
        ResultObjectProvider rop = _q.executeQuery (_mapping, true, fact,
            parse (fact, filter, result, order), params, false, 0,
            Long.MAX_VALUE);
        List res = new ArrayList ();
        rop.open ();
        while (rop.next ())
            res.add (rop.getResultObject ());
        rop.close ();
        return res;
    }

    /**
     * Names are sorted so row order does not matter; String order puts upper case first, as in
     * "[Bert, anton]".
     */
    private String names (String filter)
        throws Exception {
        List names = new ArrayList ();
        for (Iterator itr = run (filter, null, null, new Object[0]).iterator ();
            itr.hasNext ();)
            names.add (((Item) itr.next ()).getName ());
        Collections.sort (names);
        return names.toString ();
    }

    public void testExtensions ()
        throws Exception {
        assertEquals ("[Anna, anton]",
            names ("name.toLowerCase ().startsWith (\"an\")"));
        assertEquals ("[Anna]", names ("name.endsWith (\"na\")"));
        assertEquals ("[Bert, anton]", names ("name.matches (\".*t.*\")"));
        assertEquals ("[Bert]", names ("name.toUpperCase () == \"BERT\""));
        assertEquals ("[anton]", names ("Math.sqrt (qty) == 3"));
        assertEquals ("[Bert]", names ("qty % 2 == 0 && qty > 5"));
        assertEquals ("[Bert]", names ("other.name == \"Cleo\""));
    }

    /**
     * Anna has no other item, yet the OR must still keep her, so a null reference may not drop her
     * row.
     */
    public void testOrOverNullRelation ()
        throws Exception {
        assertEquals ("[Anna, Bert]",
            names ("other.name == \"Cleo\" || name == \"Anna\""));
    }

    public void testParameterOrderingAndSQL ()
        throws Exception {
        // Only Anna and anton start with "an" once lowered; by qty descending their quantities
        // come back as [9, 4].
        assertEquals ("[9, 4]", run ("name.toLowerCase ().startsWith (p)",
            "qty", "qty", new Object[]{ "an" }).toString ());
        JDBCExpressionFactory fact = new JDBCExpressionFactory (_mapping);
        String sql = _q.getDataStoreActions (_mapping, true, fact, parse (fact,
            "name.startsWith (p)", null, "qty"), new Object[]{ "A" }, 0,
            Long.MAX_VALUE)[0];
        // The parameter is bound, not written into the SQL, and the ordering ends in DESC.
        assertTrue (sql, sql.indexOf ("LIKE ?") != -1);
        assertTrue (sql, sql.endsWith ("DESC"));
    }

    public void testAggregates ()
        throws Exception {
        // Items with qty above 1 are Anna 4, anton 9 and Bert 16: count 3 and average 29 / 3,
        // which reads as 9 whether it comes back whole or fractional.
        Object[] row = (Object[]) run ("qty > 1", "count(this), avg(qty)",
            null, new Object[0]).get (0);
        assertEquals (3, ((Number) row[0]).intValue ());
        assertEquals (9, ((Number) row[1]).intValue ());
    }

    /**
     * The resolver declares one String parameter p at index 0 and no variables.
     */
    public boolean isDeclaredParameter (String name) {
        return "p".equals (name);
    }

    public boolean isDeclaredVariable (String name) {
        return false;
    }

    public int getDeclaredParameterIndex (String name) {
        return ("p".equals (name)) ? 0 : -1;
    }

    public Class getDeclaredParameterClass (String name) {
        return String.class;
    }

    public Class getDeclaredVariableClass (String name) {
        return null;
    }

    public FilterListener getFilterListener (String tag) {
        return _q.getStandardFilterListener (tag);
    }

    public AggregateListener getAggregateListener (String tag) {
        return _q.getStandardAggregateListener (tag);
    }

    public KodoPersistenceManager getPM () {
        return _pmf.newPM ();
    }

    public JDOConfiguration getConfiguration () {
        return _pmf.getConfiguration ();
    }

    public Class getCandidateClass () {
        return Item.class;
    }

    /**
     * Only Math resolves, for Math.sqrt in the filters; any other name gives null.
     */
    public Class toClass (String name) {
        return ("Math".equals (name)) ? Math.class : null;
    }
}
