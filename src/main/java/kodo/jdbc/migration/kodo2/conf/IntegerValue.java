package kodo.jdbc.migration.kodo2.conf;

/**
 * An int option.
 */
public class IntegerValue
    extends Value {

    private int _val;

    public IntegerValue (String prop, int def, Class cls, boolean expert,
        String type) {
        super (prop, null, cls, expert, type);
        _val = def;
    }

    public int get () {
        return _val;
    }

    public void set (int val) {
        _val = val;
    }

    public String getString () {
        return String.valueOf (_val);
    }

    public void setString (String str) {
        // Text that is not an int throws NumberFormatException and leaves the value unchanged.
        _val = Integer.parseInt (str);
    }
}
