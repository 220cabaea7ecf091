/*
 * Formats a query for profiling display as a class line followed by a filter line.
 */
package kodo.profile;

import kodo.query.KodoQuery;

/**
 * Special support for Kodo queries.
 *
 */
public class QueryFormatter {
	
    public Object printFilter (Object  queryObject) {
		// Anything that is not a KodoQuery, null included, yields an empty string.
		if (!(queryObject instanceof KodoQuery))
            return "";

		KodoQuery query = (KodoQuery) queryObject;
		StringBuffer buf = new StringBuffer ();
		buf.append ("Class: ").
			append (query.getCandidateClass().getName());
		buf.append ("\n");
		buf.append ("Filter: ").append (query.getFilter ());
		return buf.toString();
	}
}
