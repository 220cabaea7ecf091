/*
 * Unchecked base exception for IDE failures whose constructors pass a message and/or cause to
 * NestableRuntimeException; IdeConfigException extends it for configuration errors.
 */
package com.belridex.ide;

import org.apache.commons.lang.exception.NestableRuntimeException;

/**
 * Base class for IDE-related exceptions.
 */
public class IdeException extends NestableRuntimeException {
    public IdeException(String msg) {
        super(msg);
    }

    public IdeException(Throwable t) {
        super(t);
    }

    public IdeException(String msg, Throwable t) {
        super(msg, t);
    }
}
