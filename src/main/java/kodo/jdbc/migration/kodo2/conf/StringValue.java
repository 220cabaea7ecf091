package kodo.jdbc.migration.kodo2.conf;

/**
 * A string option.
 */
public class StringValue
    extends Value {

    private String _val;
    /**
     * Flag; 0 keeps empty strings as they are.
     */
    private short _getEmpty = 0;

    public StringValue (String prop, String def, String[] allowed, Class cls,
        boolean expert, String type) {
        super (prop, allowed, cls, expert, type);
        _val = def;
    }

    /**
     * With 1, an empty value reads as null.
     */
    public void setGetEmpty (short getEmpty) {
        _getEmpty = getEmpty;
    }

    public String get () {
        if (_getEmpty == 1 && "".equals (_val))
            return null;
        return _val;
    }

    public void set (String val) {
        _val = val;
    }

    public String getString () {
        // Goes through get, so with the flag set an empty value is left out of written properties.
        return get ();
    }

    public void setString (String str) {
        _val = str;
    }
}
