/*
 * Holds mapping info for one field, keyed by the name given at construction; instances sort by
 * that name and print as the inherited text, a colon, then the name.
 */
package kodo.jdbc.meta;

public class FieldMappingInfo
    extends MappingInfo
    implements Comparable {

    private final String _fieldName;

    public FieldMappingInfo(String fieldName) {
        _fieldName = fieldName;
    }

    public String getName() {
        return _fieldName;
    }

    public int compareTo(Object other) {
        return getName().compareTo(((FieldMappingInfo) other).getName());
    }

    public String toString() {
        return new StringBuffer().append(super.toString()).append(":")
            .append(getName()).toString();
    }
}
