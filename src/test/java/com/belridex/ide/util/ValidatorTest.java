package com.belridex.ide.util;

import javax.swing.JTextField;

import org.junit.Test;

import static org.junit.Assert.*;

public class ValidatorTest
{
    /**
     * A validator requiring a non-empty field, as the editors write them.
     */
    private static class Required
        implements Validator
    {
        final JTextField field = new JTextField ();

        public void doValidation ()
        {
            if (IdeUtils.isEmpty (field.getText ()))
                throw new ValidationException ("required", field);
        }
    }

    @Test
    public void testValidation ()
    {
        Required v = new Required ();
        // A lone blank counts as empty, so this text must fail validation.
        v.field.setText (" ");
        try
        {
            v.doValidation ();
            fail ();
        }
        catch (Validator.ValidationException ve)
        {
            assertEquals ("required", ve.getMessage ());
            // The exception carries the field that failed.
            assertSame (v.field, ve.getComponent ());
        }
        v.field.setText ("x");
        v.doValidation ();
    }

    @Test
    public void testNestedCauseIsReported ()
    {
        Exception cause = new IllegalStateException ("cause");
        Validator.ValidationException ve = new Validator.ValidationException
            ("outer", null, cause);
        // The chain is listed outermost first, so the cause comes last.
        Throwable[] parsed = IdeUtils.parseThrowable (ve);
        assertSame (ve, parsed[0]);
        assertSame (cause, parsed[parsed.length - 1]);
        // Being unchecked, the exception needs no throws clause on doValidation.
        assertTrue (ve instanceof RuntimeException);
    }
}
