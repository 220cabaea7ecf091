package kodo.jdbc.migration.kodo2.conf;

/**
 * A boolean option.
 */
public class BooleanValue
    extends Value {

    private boolean _val;

    public BooleanValue (String prop, boolean def, Class cls, boolean expert,
        String type) {
        // Booleans have no allowed values list.
        super (prop, null, cls, expert, type);
        _val = def;
    }

    public boolean get () {
        return _val;
    }

    public void set (boolean val) {
        _val = val;
    }

    public String getString () {
        return String.valueOf (_val);
    }

    public void setString (String str) {
        // Any text other than "true", in any case, sets false.
        _val = Boolean.valueOf (str).booleanValue ();
    }
}
