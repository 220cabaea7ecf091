package com.belridex.ide.ui;

/**
 * Pairs a display string with a numeric value, i.e., <code>
 * new NumberValue(myString, 12)
 * </code> will create a NumberValue with a "display value" of <code>myString</code>
 * and a "numeric value" of 12.
 */
public class NumberValue
    implements Comparable
{
    /**
     * Any Number subtype may be stored; intValue truncates longs and fractions.
     */
    public final Number value;
    public final String code;

    /**
     * @param code The string that will be displayed when this value is used as
     * part of a "choose-one" display.
     * @param i The real value of this number.
     */
    public NumberValue (String code, int i)
    {
        this(code, new Integer(i));
    }

    /**
     * @param code The string that will be displayed when this value is used as
     * part of a "choose-one" display.
     * @param val The real value of this number.
     */
    public NumberValue (String code, Number val)
    {
        this.code = code;
        this.value = val;
    }

    public int intValue ()
    {
        return value.intValue ();
    }

    public boolean equals (Object o)
    {
        // A plain Number compares equal on value alone, ignoring code, so equals is not symmetric
        // with Number.equals.
        if (o == this)
            return true;
        else if (o instanceof Number)
            return value.equals (o);
        else if (!(o instanceof NumberValue))
            return false;
        else if (value.equals (((NumberValue) o).value) == false)
            return false;
        else if (code == null)
            return (((NumberValue) o).code == null);
        return code.equals (((NumberValue) o).code);
    }

    public String toString ()
    {
        return code;
    }

    /**
     * Against another NumberValue this orders by code only, not by value; a null code sorts first.
     */
    public int compareTo (Object other)
    {
        if (other == this)
            return 0;
        else if (other instanceof Number)
            return (int) (value.longValue () - ((Number) other).longValue ());
        else if (!(other instanceof NumberValue))
            return -1;

        if (code == null)
            return -1;
        return code.compareTo (((NumberValue) other).code);
    }
}
