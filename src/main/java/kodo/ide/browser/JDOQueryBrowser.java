package kodo.ide.browser;

import com.belridex.ide.ui.PlainSplitPane;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTabbedPane;
import com.belridex.ide.ui.swing.XTextPane;
import com.belridex.ide.ui.swing.XToolBar;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

import kodo.ide.query.JDOQueryBuilder;
import kodo.ide.query.QueryController;
import kodo.meta.QueryMetaData;
import kodo.meta.QueryMetaDataSerializer;
import kodo.query.KodoQuery;
import kodo.runtime.KodoHelper;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.ClassResolver;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Builds JDOQL queries and shows their results, SQL, Java code and XML:
 * a {@link JDOQueryBuilder} with the actions of its {@link QueryController}
 * above tabs for the output.
 */
public class JDOQueryBrowser
    extends XPanel
    implements JDOQueryConsumer {

    private static final Localizer _loc = Localizer.forPackage
        (JDOQueryBrowser.class);

    /**
     * Indexes of the tabs in the order the constructor adds them; reordering the addTab calls
     * means renumbering these.
     */
    private static final int RESULTS_TAB = 0;
    private static final int SQL_TAB = 1;
    private static final int CODE_TAB = 2;

    private final JDOQueryBuilder _builder;
    private final QueryController _controller;
    private final JTabbedPane _tabs = new XTabbedPane ();
    private final JScrollPane _results = new XScrollPane ();
    private final QueryCommandsPane _sql = new QueryCommandsPane ();
    private final JTextPane _code = new XTextPane ();
    /**
     * Starts as an empty list, and setResults only stores non-null collections, so getResults
     * never returns null.
     */
    private Collection _result = Collections.EMPTY_LIST;
    /**
     * The persistence manager behind the results on screen; it stays open until the results of a
     * query from another manager replace them.
     */
    private PersistenceManager _pm = null;

    public JDOQueryBrowser (PersistenceManagerFactory pmf,
        ClassResolver resolver) {
        super (new BorderLayout ());
        _builder = new JDOQueryBuilder (resolver);
        _controller = new QueryController (pmf, _builder, this);

        JToolBar bar = new XToolBar ();
        bar.setFloatable (false);
        // One toolbar button per controller action, in the order the controller returns them.
        Action[] actions = _controller.getActions ();
        for (int i = 0; i < actions.length; i++)
            bar.add (actions[i]);
        JPanel top = new XPanel (new BorderLayout ());
        top.add (bar, BorderLayout.NORTH);
        top.add (_builder, BorderLayout.CENTER);

        _code.setEditable (false);
        _code.setFont (new Font ("Monospaced", Font.PLAIN, 12));
        _tabs.addTab (_loc.get ("browser-results"), _results);
        _tabs.addTab (_loc.get ("browser-sql"), new XScrollPane (_sql));
        _tabs.addTab (_loc.get ("browser-code"), new XScrollPane (_code));

        JSplitPane split = new PlainSplitPane (JSplitPane.VERTICAL_SPLIT);
        split.setTopComponent (top);
        split.setBottomComponent (_tabs);
        add (split, BorderLayout.CENTER);
    }

    public JDOQueryBuilder getJDOQueryBuilder () {
        return _builder;
    }

    public QueryController getController () {
        return _controller;
    }

    public void setPersistenceManagerFactory (PersistenceManagerFactory pmf) {
        _controller.setPersistenceManagerFactory (pmf);
    }

    /**
     * Executes the query and shows its results in a tree table. The
     * persistence manager of the query stays open while its results are
     * shown, so that their fields can be browsed.
     */
    public void setResults (Query q, Map params) {
        // A result that is not a collection, such as a single value, is wrapped so the table
        // always gets a collection; a null result becomes a one-element list holding null.
        Object res = q.executeWithMap (params);
        Collection results = (res instanceof Collection) ? (Collection) res
            : Collections.singletonList (res);

        KodoQuery kq = (KodoQuery) q;
        JDOResultTreeTable table;
        // Without a result clause the columns come from the metadata of the candidate class.
        if (kq.getResult () == null)
            table = JDOResultTreeTable.newInstance (KodoHelper.getMetaData
                (q.getPersistenceManager (), kq.getCandidateClass ()),
                results);
        else {
            // With a result clause each comma-separated expression becomes a column keyed by its
            // position, e.g. "name, age" gives column "name" at 0 and "age" at 1.
            String[] names = Strings.split (kq.getResult (), ",", 0);
            JDOResultTreeTable.Column[] cols =
                new JDOResultTreeTable.Column[names.length];
            for (int i = 0; i < names.length; i++)
                cols[i] = new JDOResultTreeTable.Column (names[i].trim (),
                    new Integer (i));
            table = JDOResultTreeTable.newInstance (cols, results);
        }

        // The previous manager is closed only after the new query has executed and its table is
        // built, so a failing query leaves the old results usable. The query's own manager is
        // never closed here. An active transaction is rolled back first because JDO refuses to
        // close a manager whose transaction is active.
        if (_pm != null && _pm != q.getPersistenceManager ()
            && !_pm.isClosed ()) {
            if (_pm.currentTransaction ().isActive ())
                _pm.currentTransaction ().rollback ();
            _pm.close ();
        }
        _pm = q.getPersistenceManager ();
        _result = results;
        _results.setViewportView (table);
        _tabs.setSelectedIndex (RESULTS_TAB);
    }

    public Collection getResults () {
        return _result;
    }

    public void showQuery (String[] queries) {
        _sql.showQuery (queries);
        _tabs.setSelectedIndex (SQL_TAB);
    }

    /**
     * Shows Java code that builds and executes the query.
     */
    public void showJava (Query q, Map params) {
        // The query must be a KodoQuery; any other Query implementation fails here with a
        // ClassCastException.
        KodoQuery kq = (KodoQuery) q;
        StringBuffer code = new StringBuffer ();
        code.append ("Query q = pm.newQuery (").append
            (kq.getCandidateClass ().getName ()).append (".class);\n");
        appendCall (code, "setFilter", kq.getFilter ());
        appendCall (code, "declareParameters", kq.getParameters ());
        appendCall (code, "declareVariables", kq.getVariables ());
        appendCall (code, "declareImports", kq.getImports ());
        appendCall (code, "setOrdering", kq.getOrdering ());
        appendCall (code, "setResult", kq.getResult ());
        appendCall (code, "setGrouping", kq.getGrouping ());
        code.append ("Map params = new HashMap ();\n");
        // String values are written as quoted literals; other values go through String.valueOf,
        // e.g. an Integer 3 as 3 and null as null.
        for (Iterator i = params.entrySet ().iterator (); i.hasNext ();) {
            Map.Entry entry = (Map.Entry) i.next ();
            Object val = entry.getValue ();
            code.append ("params.put (\"").append (entry.getKey ()).
                append ("\", ").append ((val instanceof String) ? "\"" + val
                + "\"" : String.valueOf (val)).append (");\n");
        }
        code.append ("Object results = q.executeWithMap (params);\n");
        showCode (code.toString ());
    }

    private static void appendCall (StringBuffer code, String method,
        String arg) {
        // Blank parts are null and produce no call. Double quotes are escaped so the emitted
        // literal stays closed, e.g. name == "Bob" becomes name == \"Bob\".
        if (arg != null)
            code.append ("q.").append (method).append (" (\"").append
                (arg.replace ("\"", "\\\"")).append ("\");\n");
    }

    /**
     * Shows the query as a named query of the .jdoquery format.
     */
    public void showXML (String name, Query q, Map params) {
        // The query's manager must be a KodoPersistenceManager, whose configuration the serializer
        // uses.
        QueryMetaDataSerializer ser = new QueryMetaDataSerializer
            (((KodoPersistenceManager) q.getPersistenceManager ()).
            getConfiguration ());
        ser.addMetaData (new QueryMetaData (name, (KodoQuery) q));
        StringWriter out = new StringWriter ();
        try {
            ser.serialize (out, true);
        } catch (IOException ioe) {
            // Rethrown unchecked because the consumer interface declares no checked exceptions.
            throw new JDOFatalUserException (ioe.toString (), ioe);
        }
        showCode (out.toString ());
    }

    private void showCode (String code) {
        _code.setText (code);
        // Scrolls back to the start of the new text rather than keeping the old caret position.
        _code.setCaretPosition (0);
        _tabs.setSelectedIndex (CODE_TAB);
    }
}
