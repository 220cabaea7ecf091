package kodo.ide.browser;

import java.util.Collection;
import java.util.Map;

import javax.jdo.Query;

/**
 * Shows what the query controller makes of a query: its results, its SQL,
 * and its Java and XML forms.
 */
public interface JDOQueryConsumer {

    /**
     * Execute the given query with the given parameters and show the
     * results.
     */
    public void setResults (Query q, Map params);

    /**
     * The results shown.
     */
    public Collection getResults ();

    /**
     * Show the given datastore statements of a query.
     */
    public void showQuery (String[] queries);

    /**
     * Show the Java code that runs the given query.
     */
    public void showJava (Query q, Map params);

    /**
     * Show the given query as named query XML.
     */
    public void showXML (String name, Query q, Map params);
}
