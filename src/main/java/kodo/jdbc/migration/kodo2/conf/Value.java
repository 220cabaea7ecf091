package kodo.jdbc.migration.kodo2.conf;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.Serializable;

import serp.util.TypedProperties;

/**
 * One option of an old configuration: its property key, bean class,
 * category and expert flag. A key missing from loaded properties keeps
 * the current value.
 */
public abstract class Value
    implements Serializable {

    private final String _prop;
    private final String[] _allowed;
    private final Class _class;
    private final boolean _expert;
    private final String _type;

    protected Value (String prop, String[] allowed, Class cls, boolean expert,
        String type) {
        _prop = prop;
        _allowed = allowed;
        _class = cls;
        _expert = expert;
        _type = type;
    }

    public String getProperty () {
        return _prop;
    }

    /**
     * The value as a string, or null if unset.
     */
    public abstract String getString ();

    public abstract void setString (String str);

    public void setIntoProperties (TypedProperties props) {
        String str = getString ();
        // Unset values are not written, so the key stays absent.
        if (str != null)
            props.setProperty (_prop, str);
    }

    public void setFromProperties (TypedProperties props) {
        String str = props.getProperty (_prop);
        // Surrounding whitespace from the properties file is dropped before parsing.
        if (str != null)
            setString (str.trim ());
    }

    /**
     * The bean property named by the last part of the key.
     */
    public PropertyDescriptor getDescriptor () {
        // A key with no dot is used whole; for example, "a.b.MaxPool" gives "maxPool".
        String name = _prop.substring (_prop.lastIndexOf ('.') + 1);
        name = Character.toLowerCase (name.charAt (0)) + name.substring (1);
        PropertyDescriptor desc;
        try {
            try {
                desc = new PropertyDescriptor (name, _class);
            } catch (IntrospectionException ie) {
                // If the class has no such bean property, a descriptor without accessors still
                // carries the metadata.
                desc = new PropertyDescriptor (name, null, null);
            }
        } catch (IntrospectionException ie) {
            // Reached only if even the accessor-free descriptor cannot be built.
            throw new IllegalStateException (ie.toString ());
        }
        desc.setExpert (_expert);
        desc.setValue ("category", _type);
        if (_allowed != null)
            desc.setValue ("allowedValues", _allowed);
        return desc;
    }
}
