package com.belridex.util;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * Finds the string closest to a misspelled one.
 */
public class StringDistance
{
    /**
     * Return the candidate with the smallest Levenshtein distance to the
     * given string, or null if even that one differs in more than
     * <code>threshold</code> times the length of the string.
     */
    public static String getClosestLevenshteinDistance (String str,
        Collection candidates, float threshold)
    {
        String closest = null;
        int min = Integer.MAX_VALUE;
        for (Iterator itr = candidates.iterator (); itr.hasNext ();)
        {
            // A null candidate is compared as the string "null".
            String candidate = String.valueOf (itr.next ());
            int dist = StringUtils.getLevenshteinDistance (str, candidate);
            // Strict less-than keeps the first candidate in iteration order on a tie.
            if (dist < min)
            {
                min = dist;
                closest = candidate;
            }
        }
        // For "colr" (length 4) and threshold 0.5, distances up to 2 pass. With no candidates the
        // result is null.
        return (min <= threshold * str.length ()) ? closest : null;
    }
}
