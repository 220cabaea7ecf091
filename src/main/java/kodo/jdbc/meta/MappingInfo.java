package kodo.jdbc.meta;

import java.util.Map;
import java.util.TreeMap;

/**
 * Mapping data of a mapping: its type, its attributes (such as column
 * names), and the mapping data of nested fields.
 */
public class MappingInfo {

    private String _type = null;
    /**
     * TreeMaps keep names sorted for getAttributeNames and getFields. With natural ordering they
     * throw on null keys.
     */
    private final Map _attrs = new TreeMap();
    private final Map _fields = new TreeMap();

    public String getMappingType() {
        return _type;
    }

    public void setMappingType(String type) {
        _type = type;
    }

    public String getAttribute(String name) {
        // Guarded because TreeMap.get(null) throws.
        return (name == null) ? null : (String) _attrs.get(name);
    }

    /**
     * Set an attribute; a null value removes it.
     */
    public void addAttribute(String name, String val) {
        if (val == null)
            _attrs.remove(name);
        else
            _attrs.put(name, val);
    }

    /**
     * The attribute names, in alphabetical order.
     */
    public String[] getAttributeNames() {
        return (String[]) _attrs.keySet().toArray(new String[_attrs.size()]);
    }

    /**
     * The nested field mapping data, ordered by name.
     */
    public FieldMappingInfo[] getFields() {
        return (FieldMappingInfo[]) _fields.values().toArray
            (new FieldMappingInfo[_fields.size()]);
    }

    public FieldMappingInfo getField(String name) {
        return (FieldMappingInfo) _fields.get(name);
    }

    /**
     * Add field data, replacing any of the same name.
     */
    public void addField(FieldMappingInfo field) {
        // The field's name is the key, so a null name throws from the TreeMap.
        _fields.put(field.getName(), field);
    }

    /**
     * Remove the mapping data of the named embedded field.
     */
    public boolean removeField(String name) {
        return _fields.remove(name) != null;
    }

    public String toString() {
        // Example output ends in [collection]; a type not yet set shows [null].
        return super.toString() + "[" + _type + "]";
    }
}
