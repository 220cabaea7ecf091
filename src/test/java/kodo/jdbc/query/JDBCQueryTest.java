package kodo.jdbc.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import kodo.query.KodoQuery;
import kodo.runtime.Item;
import kodo.test.KodoTestCase;

/**
 * JDOQL queries translated to SQL and run in HSQLDB.
 */
public class JDBCQueryTest
    extends KodoTestCase {

    protected void setUp ()
        throws Exception {
        super.setUp ();
        deleteAll (Item.class);
        PersistenceManager pm = getPM ();
        pm.currentTransaction ().begin ();
        pm.makePersistent (new Item ("Anna", 4));
        pm.makePersistent (new Item ("anton", 9));
        Item bert = new Item ("Bert", 16);
        bert.setOther (new Item ("Cleo", 1));
        pm.makePersistent (bert);
        pm.currentTransaction ().commit ();
        pm.close ();
    }

    private List names (String filter) {
        Collection res = (Collection) getPM ().newQuery (Item.class, filter).
            execute ();
        List names = new ArrayList ();
        for (Iterator itr = res.iterator (); itr.hasNext ();)
            names.add (((Item) itr.next ()).getName ());
        Collections.sort (names);
        return names;
    }

    public void testExtensions () {
        assertEquals ("[Anna, anton]", names
            ("name.toLowerCase ().startsWith (\"an\")").toString ());
        assertEquals ("[Anna]", names ("name.endsWith (\"na\")").toString ());
        assertEquals ("[Bert, anton]", names ("name.matches (\".*t.*\")").
            toString ());
        assertEquals ("[Bert]", names ("name.toUpperCase () == \"BERT\"").
            toString ());
        assertEquals ("[anton]", names ("Math.sqrt (qty) == 3").toString ());
        assertEquals ("[Bert]", names ("qty % 2 == 0 && qty > 5").toString ());
        assertEquals ("[Bert]", names ("other.name == \"Cleo\"").toString ());
    }

    public void testParameterOrderingAndSQL () {
        Query q = getPM ().newQuery (Item.class, "name.startsWith (p)");
        q.declareParameters ("String p");
        q.setOrdering ("qty descending");
        List res = (List) q.execute ("A");
        assertEquals (1, res.size ());
        assertEquals ("Anna", ((Item) res.get (0)).getName ());
        String sql = ((KodoQuery) q).getDataStoreActions
            (Collections.singletonMap ("p", "A"))[0];
        assertTrue (sql, sql.indexOf (" LIKE ?") != -1);
        assertTrue (sql, sql.endsWith (" DESC"));
    }

    public void testAggregates () {
        Query q = getPM ().newQuery (Item.class, "qty > 1");
        q.setResult ("count(this), avg(qty)");
        Object[] row = (Object[]) q.execute ();
        assertEquals (3, ((Number) row[0]).intValue ());
        assertEquals (9, ((Number) row[1]).intValue ());
    }
}
