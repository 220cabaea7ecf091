package kodo.query;

import kodo.meta.FieldMetaData;

/**
 * A value reached by following fields from the candidate or from another
 * value.
 */
public interface Path
    extends Value
{
    /**
     * Go on to the given field.
     */
    public void get (FieldMetaData field);
}
