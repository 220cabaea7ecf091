package kodo.jdbc.migration.kodo2.conf;

/**
 * A double option.
 */
public class DoubleValue
    extends Value {

    private double _val;

    public DoubleValue (String prop, double def, Class cls, boolean expert,
        String type) {
        super (prop, null, cls, expert, type);
        _val = def;
    }

    public double get () {
        return _val;
    }

    public void set (double val) {
        _val = val;
    }

    public String getString () {
        return String.valueOf (_val);
    }

    public void setString (String str) {
        // Text that is not a number throws NumberFormatException and leaves the value unchanged.
        _val = Double.parseDouble (str);
    }
}
