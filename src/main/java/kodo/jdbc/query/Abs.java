package kodo.jdbc.query;

/**
 * The absolute value of a number.
 */
class Abs
    extends UnaryOp {

    public Abs (JDBCValue val) {
        super (val);
    }

    protected Class getType (Class c) {
        // ABS keeps its operand's type, so an int operand gives an int.
        return c;
    }

    protected String getOperator () {
        // SQL function name written around the operand.
        return "ABS";
    }
}
