package kodo.jdbc.migration.kodo2.conf;

/**
 * An option naming a class; the known implementors are its allowed values.
 */
public class ClassValue
    extends StringValue {

    public ClassValue (String prop, String def, String[] implementors,
        Class cls, boolean expert, String type) {
        // Implementors become the allowed values shown on the property descriptor.
        super (prop, def, implementors, cls, expert, type);
    }
}
