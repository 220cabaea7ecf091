package kodo.query;

import java.math.BigDecimal;

import org.apache.commons.lang.ClassUtils;

/**
 * Helpers for comparing and computing values in memory.
 */
class Filters
{
    public static final int ADD = 0;
    public static final int SUBTRACT = 1;
    public static final int MULTIPLY = 2;
    public static final int DIVIDE = 3;
    public static final int MOD = 4;
    public static final int SQRT = 5;
    public static final int ABS = 6;

    /**
     * The wrapper class of a primitive type, or the type itself.
     */
    public static Class wrap (Class type)
    {
        return ClassUtils.primitiveToWrapper (type);
    }

    /**
     * Whether the given type is numeric.
     */
    public static boolean isNumeric (Class type)
    {
        return type != null && Number.class.isAssignableFrom (wrap (type));
    }

    private static boolean isIntegral (Object o)
    {
        return o instanceof Long || o instanceof Integer
            || o instanceof Short || o instanceof Byte;
    }

    private static boolean isFloating (Object o)
    {
        return o instanceof Double || o instanceof Float;
    }

    private static BigDecimal toBigDecimal (Object o)
    {
        return (o instanceof BigDecimal) ? (BigDecimal) o
            : new BigDecimal (o.toString ());
    }

    /**
     * Equality that compares numbers by value and a character with a
     * one-character string.
     */
    public static boolean equal (Object o1, Object o2)
    {
        if (o1 == o2)
            return true;
        if (o1 == null || o2 == null)
            return false;
        // Numbers compare by value, so Long 1 equals Double 1.0. A Character compares by its text,
        // so 'a' equals "a". null equals only null.
        if ((o1 instanceof Number && o2 instanceof Number)
            || o1 instanceof Character || o2 instanceof Character)
            return compare (o1, o2) == 0;
        return o1.equals (o2);
    }

    /**
     * Compare two non-null values; numbers by value, characters as
     * strings, anything else as comparables.
     */
    public static int compare (Object o1, Object o2)
    {
        if (o1 instanceof Number && o2 instanceof Number)
        {
            // Any floating operand makes the comparison use Double.compare, which places NaN above
            // every number and -0.0 below 0.0.
            if (isFloating (o1) || isFloating (o2))
                return Double.compare (((Number) o1).doubleValue (),
                    ((Number) o2).doubleValue ());
            // Other numbers go through BigDecimal, whose compareTo ignores scale. So 2 and 2.00
            // are equal, and large longs compare exactly.
            return toBigDecimal (o1).compareTo (toBigDecimal (o2));
        }
        if (o1 instanceof Character || o2 instanceof Character)
            return o1.toString ().compareTo (o2.toString ());
        // Other values must be Comparable to each other; otherwise this throws ClassCastException.
        return ((Comparable) o1).compareTo (o2);
    }

    /**
     * Apply one of the arithmetic operations; the second value is not
     * used by the unary ones. Adding to a string concatenates.
     */
    public static Object math (Object o1, Object o2, int op)
    {
        // String.valueOf turns a null side into "null". For example, "a" + 1 gives "a1".
        if (op == ADD && (o1 instanceof String || o2 instanceof String))
            return String.valueOf (o1) + String.valueOf (o2);
        Number n1 = (Number) o1;
        if (op == SQRT)
            return new Double (Math.sqrt (n1.doubleValue ()));
        if (op == ABS)
        {
            // Integral abs widens to Long, so Integer -3 gives Long 3.
            if (isIntegral (n1))
                return new Long (Math.abs (n1.longValue ()));
            if (isFloating (n1))
                return new Double (Math.abs (n1.doubleValue ()));
            return toBigDecimal (n1).abs ();
        }

        Number n2 = (Number) o2;
        // Two integral values use long arithmetic, and division truncates: 7 / 2 is 3. A zero
        // divisor throws ArithmeticException.
        if (isIntegral (n1) && isIntegral (n2))
        {
            long l1 = n1.longValue ();
            long l2 = n2.longValue ();
            switch (op)
            {
                case ADD:
                    return new Long (l1 + l2);
                case SUBTRACT:
                    return new Long (l1 - l2);
                case MULTIPLY:
                    return new Long (l1 * l2);
                case DIVIDE:
                    return new Long (l1 / l2);
                // Any op other than ADD through DIVIDE computes the remainder.
                default:
                    return new Long (l1 % l2);
            }
        }
        // A floating operand makes the result a double. Dividing by zero yields infinity or NaN.
        if (isFloating (n1) || isFloating (n2))
        {
            double d1 = n1.doubleValue ();
            double d2 = n2.doubleValue ();
            switch (op)
            {
                case ADD:
                    return new Double (d1 + d2);
                case SUBTRACT:
                    return new Double (d1 - d2);
                case MULTIPLY:
                    return new Double (d1 * d2);
                case DIVIDE:
                    return new Double (d1 / d2);
                default:
                    return new Double (d1 % d2);
            }
        }
        BigDecimal b1 = toBigDecimal (n1);
        BigDecimal b2 = toBigDecimal (n2);
        switch (op)
        {
            case ADD:
                return b1.add (b2);
            case SUBTRACT:
                return b1.subtract (b2);
            case MULTIPLY:
                return b1.multiply (b2);
            case DIVIDE:
                // The quotient keeps at least ten decimal places and rounds half up: 1 / 3 is
                // 0.3333333333.
                return b1.divide (b2, Math.max (b1.scale (), 10),
                    BigDecimal.ROUND_HALF_UP);
            default:
                // The remainder is b1 - b2 * trunc(b1 / b2), so its sign follows b1. 7.5 % 2 is
                // 1.5, and -7.5 % 2 is -1.5.
                return b1.subtract (b2.multiply (b1.divide (b2, 0,
                    BigDecimal.ROUND_DOWN)));
        }
    }

    /**
     * The type of the result of an arithmetic operation.
     */
    public static Class mathType (Class c1, Class c2, int op)
    {
        if (op == SQRT)
            return double.class;
        // abs keeps the operand's declared type.
        if (op == ABS)
            return c1;
        if (c1 == String.class || c2 == String.class)
            return String.class;
        Class w1 = wrap (c1);
        Class w2 = wrap (c2);
        // Follows the same order as math: strings first, then floating types, then BigDecimal,
        // else long.
        if (w1 == Double.class || w1 == Float.class || w2 == Double.class
            || w2 == Float.class)
            return double.class;
        if (w1 == BigDecimal.class || w2 == BigDecimal.class)
            return BigDecimal.class;
        return long.class;
    }
}
