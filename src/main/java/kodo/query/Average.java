/*
 * Computes the arithmetic mean of the non-null argument values as a BigDecimal aggregate, reading
 * each value through its string form. Null arguments are skipped, and the result is null when
 * there are no arguments or every argument is null.
 */
package kodo.query;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import kodo.runtime.KodoPersistenceManager;

/**
 * Average aggregate listener.
 *
 */
public class Average implements AggregateListener{

    public static final String TAG = "avg";

    public String getTag() {
        return TAG;
    }

    public boolean expectsArguments() {
        return true;
    }

    public Object evaluate(Collection args, Class[] argClasses,
        Collection candidates, KodoPersistenceManager pm) {
        if (args.isEmpty())
            return null;
        BigDecimal sum = new BigDecimal(0D);
        Object next;
        int count = 0;
        for (Iterator itr = args.iterator(); itr.hasNext();) {
            if ((next = itr.next()) != null) {
                // Parsing toString lets any value with a decimal string form be summed, such as
                // Integer 3 or Double 2.5; a non-numeric string makes the BigDecimal constructor
                // throw NumberFormatException.
                sum = sum.add(new BigDecimal(next.toString()));
                count++;
            }
        }
        if (count == 0)
            return null;
        // The scale is the larger of the sum's scale and 5, rounded half up; for example, values
        // 1, 2 and 2 sum to 5 and give 1.66667.
        return sum.divide(new BigDecimal((double) count),
            Math.max(sum.scale(), 5), BigDecimal.ROUND_HALF_UP);
    }

    public Class getType(Class[] argClasses) {
        return BigDecimal.class;
    }
}
