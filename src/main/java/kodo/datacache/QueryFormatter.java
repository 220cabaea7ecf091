/*
 * Builds a two-line text of a KodoQuery's candidate class name and filter for display; any other
 * object gives an empty string.
 */
package kodo.datacache;

import kodo.query.KodoQuery;

/**
 * Formats query parameters for the query cache.
 *
 */
public class QueryFormatter {

    public Object printFilter(Object queryObject) {
        if (!(queryObject instanceof KodoQuery))
            return "";

        KodoQuery query = (KodoQuery) queryObject;
        StringBuffer buf = new StringBuffer();
        buf.append("Class: ").append(query.getCandidateClass().getName());

        buf.append("\n");
        buf.append("Filter: ").append(query.getFilter());

        return buf.toString();
    }
}
