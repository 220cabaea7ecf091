/*
 * Thrown to report that meta-data could not be found for a class, optionally carrying the object
 * whose lookup failed.
 */
package kodo.meta;

import kodo.util.UserException;

/**
 * Thrown when meta-data for a class is not found.
 *
 */
public class MetaDataNotFoundException
    extends UserException
{
    public MetaDataNotFoundException ()
    {
    }

    public MetaDataNotFoundException (String msg)
    {
        super (msg);
    }

    public MetaDataNotFoundException (String msg, Object failed)
    {
        super (msg, failed);
    }

    /**
     * The copy keeps only the message and the failed object; the nested throwables passed in are
     * not carried over.
     */
    protected UserException newSerializableInstance (String msg,
        Throwable[] nested, Object failed)
    {
        return new MetaDataNotFoundException (msg, failed);
    }
}
