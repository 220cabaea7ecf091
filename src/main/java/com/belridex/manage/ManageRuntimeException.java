package com.belridex.manage;

/**
 * Unchecked failure of a management operation.
 */
public class ManageRuntimeException
    extends RuntimeException {

    public ManageRuntimeException (String msg) {
        super (msg);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public ManageRuntimeException (String msg, Throwable cause) {
        super (msg, cause);
    }
}
