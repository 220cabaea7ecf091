package com.belridex.ide.util;

import com.belridex.ide.IdeException;

import java.awt.Component;

/**
 * Implemented by editors whose input can be checked before it is used.
 */
public interface Validator
{
    /**
     * Checks the input; throws a {@link ValidationException} naming the
     * problem if it is invalid.
     */
    public void doValidation ();

    /**
     * Thrown when input is invalid; holds the component at fault.
     */
    public static class ValidationException
        extends IdeException
    {
        /**
         * May be null; when set, it names the component to point the user at.
         */
        private final Component _component;

        public ValidationException (String msg)
        {
            this (msg, null);
        }

        /**
         * Component may be null when no single component is at fault.
         */
        public ValidationException (String msg, Component component)
        {
            super (msg);
            _component = component;
        }

        public ValidationException (String msg, Component component,
            Throwable nested)
        {
            super (msg, nested);
            _component = component;
        }

        /**
         * The component holding the invalid input, or null.
         */
        public Component getComponent ()
        {
            return _component;
        }
    }
}
