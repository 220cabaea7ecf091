/*
 * Applies the SQL SQRT function to one value and always types the result as double.
 */
package kodo.jdbc.query;

class Sqrt extends UnaryOp {
    public Sqrt(JDBCValue val) {
        super(val);
    }

    protected Class getType(Class c) {
        return double.class;
    }

    protected String getOperator() {
        return "SQRT";
    }
}
