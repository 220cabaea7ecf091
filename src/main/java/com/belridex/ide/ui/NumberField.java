/*
 * A text field that takes an edit only if the resulting text still parses as the template's number
 * type and does not exceed the maximum. The NumberDocument installed by createDefaultModel checks
 * each insertion by building the would-be text in a scratch document and running it through
 * getNumber. getValue checks the minimum only when the value is read. Changing the template or the
 * range affects later edits and reads, not text already in the field.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XTextField;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field with rules on the kinds of numbers it accepts.
 * 
 */
public class NumberField
    extends XTextField
    {
    // the number type whose String constructor is used to parse the text
    private Number template = new Long(0);
    private Number minimum = null;
    private Number maximum = null;
    private boolean allowNegative = true;

    public NumberField()
        {
        this(2, new Long(0));
        }

    public NumberField(Number template)
        {
        // Picks a width from the template type: for example, Integer gives 3 columns, Long gives 4
        // and Double gives 5. Types not listed also get 3.
        this(template instanceof BigDecimal
                || template instanceof Double 
                || template instanceof Float ? 5
                : template instanceof Integer 
                    || template instanceof Short 
                    || template instanceof Byte ? 3
                    : template instanceof Long 
                    || template instanceof BigInteger ? 4 : 3, template);
        }
        
    public NumberField(int columns, Number template)
        {
        super(columns);
        setTemplate(template);
        }
    
    public void setTemplate(Number template)
        { 
        // A null template is refused because getNumber needs the template's class to parse the
        // text.
        if (template == null)
            throw new IllegalArgumentException();
        this.template = template;
        }
    
    public Number getTemplate()
        {
        return template;
        }
    
    public Number getValue()
        {
        return getValue(null);
        }
        
    public Number getValue(Number defaultValue)
        {
        // getNumber has already returned null for unparsable text and for values above the
        // maximum.
        Number n = getNumber(getText());
        // Text below the minimum can be typed, as more digits may follow, but has no value.
        if (n != null && (minimum == null
            || n.doubleValue() >= minimum.doubleValue()))
            return n;
        return defaultValue;
        }
        
    public Number getValue(double defaultValue)
        {
        // The fallback is boxed as a Double, so it may not be of the template's type.
        return getValue(new Double(defaultValue));
        }
    
    public void setValue(Number value)
        {
        setText(value.toString());
        }
    
    private Number getNumber(String str)
        {
        if (str == null)
            return null;
        // A lone minus sign is read as negative zero, so typing it as the first character of a
        // negative number is accepted.
        if ("-".equals(str))
            str = "-0";
        Number n = null;
        try
            {
            // Parses the text with the template class's String constructor. Any failure leaves n
            // null; for example, "12a" with a Long template is rejected.
            n = (Number)template.getClass().getConstructor(
                new Class[] { String.class }).newInstance(new Object[] { str });
            }
        catch (Exception e)
            {
            }
        if (n == null)
            return null;
        // Text above the maximum is rejected like unparsable text. The minimum is checked by
        // getValue, so that with a minimum of 10 the first digit "1" can be typed.
        if (maximum != null
            && n.doubleValue() > maximum.doubleValue())
            return null;
        return n;
        }
    
    protected Document createDefaultModel()
        {
        super.createDefaultModel();
        return new NumberDocument(this);
        }

    public void setRange(Number minimum, Number maximum)
        {
        setMinimum(minimum);
        // Neither setter checks the minimum against the maximum.
        setMaximum(maximum);
        }

    public void setRange(double minimum, double maximum)
        {
        setMinimum(new Double(minimum));
        setMaximum(new Double(maximum));
        }

    public void setMinimum(Number minimum)
        {
        this.minimum = minimum;
        }
        
    public Number getMinimum()
        {
        return minimum;
        }
 
    public void setMaximum(Number maximum)
        {
        this.maximum = maximum;
        }
        
    public Number getMaximum()
        {
        return maximum;
        }
    
    private static class NumberDocument
        extends PlainDocument
        {
        private PlainDocument copy;
        private final NumberField numberField;

        private NumberDocument(NumberField numberField)
            {
            this.numberField = numberField;
            copy = new PlainDocument();
            }

        public void insertString(int offs, String str, AttributeSet a)
            throws BadLocationException
            {
            // A null insertion is ignored and leaves the text unchanged.
            if (str == null)
                return;
            // The scratch copy is reset to the current text and the insertion is applied at the
            // same offset. For example, with text "12", inserting "3" at offset 1 tests "132".
            copy.remove(0, copy.getLength());
            copy.insertString(0, numberField.getText(), null);
            copy.insertString(offs, str, a);
            Number n = numberField.getNumber(copy.getText(0, copy.getLength()));
            // A rejected insertion is dropped without any exception, so the text stays as it was.
            if (n != null)
                super.insertString(offs, str, a);
            }
        }
    }
