package kodo.query;

import kodo.meta.ClassMetaData;

/**
 * A value in a parsed query, made by an {@link ExpressionFactory}.
 */
public interface Value
{
    /**
     * The expected type of this value.
     */
    public Class getType ();

    /**
     * Cast this value to the given type.
     */
    public void castTo (Class type);

    /**
     * Whether this value is a query variable.
     */
    public boolean isVariable ();

    /**
     * The metadata of the persistent type of this value, if any.
     */
    public ClassMetaData getMetaData ();

    /**
     * Set the metadata of the persistent type of this value.
     */
    public void setMetaData (ClassMetaData meta);
}
