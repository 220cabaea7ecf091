/*
 * Unchecked exception the license classes throw for unreadable keys, missing capabilities, expiry,
 * or failed I/O, optionally keeping the underlying cause.
 */
package com.belridex.license;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Exception used by license classes.
 */
public class LicenseException
    extends NestableRuntimeException
{
    public LicenseException (String msg)
    {
        super (msg);
    }

    /**
     * Used when only a cause exists, such as an IOException while writing a key.
     */
    public LicenseException (Throwable t)
    {
        super (t);
    }

    public LicenseException (String msg, Throwable t)
    {
        super (msg, t);
    }
}
