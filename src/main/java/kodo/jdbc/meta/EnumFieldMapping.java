package kodo.jdbc.meta;

import java.lang.reflect.Method;
import java.util.List;
import java.util.ListIterator;

import kodo.meta.FieldMetaData;

/**
 * Field mapping that maps Java 5 enums to their string values by storing the
 * {@link Enum#name()} in the database.
 *
 */
public class EnumFieldMapping
    extends TransformationFieldMapping {

    /** 
     * Automatically use this type of field mapping for Java 5 enum fields.
     */
    static {
        List fms = Mappings.getFieldMappingDefaults();
        ListIterator iter = fms.listIterator();
        // Inserts an enum mapping right after each VirtualFieldMapping default, so enums are tried
        // immediately after that mapping's position in the defaults.
        while (iter.hasNext())
            if (iter.next().getClass().getName().equals(VirtualFieldMapping.class.getName()))
                iter.add(new EnumFieldMapping());
    }

    private final int _maxLength;

    public EnumFieldMapping() {
        this(null);
    }

    public EnumFieldMapping(FieldMetaData meta) {
        super(meta);

        // A value of -1 means the length is unknown, for example when the type is not an enum or
        // there is no metadata.
        int maxLength = -1;
        try {
            Method m = getType().getMethod("values");
            // Uses the longest constant name; for constants RED and YELLOW this gives 6.
            Enum[] vals = (Enum[]) m.invoke(null);
            for (int i = 0; i < vals.length; i++)
                maxLength = Math.max(vals[i].name().length(), maxLength);
        } catch (Exception e) {
            // no metadata or not an enum type; length stays unknown
        }
        _maxLength = maxLength;
    }

    public String getMappingType() {
        return "enum";
    }

    protected int getDataStoreTypeCode() {
        return 9;
    }

    public int getSize() {
        int superSize = super.getSize();
        // An explicit size wins; the longest name is used only when none was set.
        if (superSize == 0 && _maxLength != -1)
            return _maxLength;
        return superSize;
    }

    /**
     * Only map if it is a Java 5 enum.
     */
    public boolean map() {
        if (!getType().isEnum())
            return false;
        return super.map();
    }

    public Object getDataStoreValue(Object val) {
        if (val == null)
            return null;
        return ((Enum) val).name();
    }

    protected Object getJavaValue(Object val) {
        if (val == null)
            return null;
        // Throws IllegalArgumentException if the stored string is not a constant of this enum.
        return Enum.valueOf(getType(), (String)val);
    }
}
