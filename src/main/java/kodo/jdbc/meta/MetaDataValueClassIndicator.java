package kodo.jdbc.meta;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Uses metadata extensions to store indicator values for the class
 * indications.
 *
 */
public class MetaDataValueClassIndicator
    extends InValueClassIndicator {

    public static final String INDICATOR_VALUE = "jdbc-class-ind-value";
    public static final String TYPE = "metadata-value";

    /**
     * Lazily built cache from the indicator string to its class. It is never rebuilt, so indicator
     * changes after the first lookup are not seen.
     */
    private Map _indicators = null;

    public String getMappingType() {
        return TYPE;
    }

    /**
     * Return the indicator value for the owner mapping.
     */
    public String getIndicatorValue() {
        return getOwnerMapping().getStringExtension(INDICATOR_VALUE);
    }

    /**
     * Set the indicator value for the owner mapping.
     */
    public void setIndicatorValue(String val) {
        ClassMapping mapping = getOwnerMapping();
        // Removed first so setting a value replaces the old one, and null clears it.
        mapping.removeExtension(INDICATOR_VALUE);
        if (val != null)
            mapping.addExtension(INDICATOR_VALUE, val);
    }

    protected int getDataStoreTypeCode() {
        // without a column, use the int type code for a numeric indicator
        // value; with a column, use it if the column is integer-compatible;
        // otherwise use the string type code
        if (getColumn() == null) {
            String val = getIndicatorValue();
            if (val != null) {
                try {
                    Integer.parseInt(val);
                    // 5 and 9 are the type codes this class uses for numeric and string
                    // indicators. A value such as "12" is numeric; "A" or a value too large for an
                    // int falls back to 9.
                    return 5;
                }
                catch (Exception e) {
                }
            }
        } else if (getColumn().isCompatible(Types.INTEGER, 0))
            return 5;

        return 9;
    }

    protected Object getClassIndicator(ClassMapping mapping) {
        if (mapping == null)
            return null;

        String val = mapping.getStringExtension(INDICATOR_VALUE);
        if (val == null)
            return null;

        // Needs a column; a mapping without one gets a NullPointerException here. Turns "12" into
        // Integer 12, or throws NumberFormatException for text that is not numeric.
        if (getColumn().isCompatible(Types.INTEGER, 0))
            return new Integer(val);
        return val;
    }

    protected Class getClass(Object indicator, ClassLoader loader)
        throws ClassNotFoundException {
        if (indicator == null)
            throw new ClassNotFoundException("null");
        if (_indicators == null) {
            Map map = new HashMap();

            ClassMapping mapping = getOwnerMapping();
            ClassMapping[] subs = mapping.getPCSubclassMappings();
            Object val = getClassIndicator(mapping);
            // Keys go through toString so that Integer 12 and the string "12" match the same
            // entry.
            if (val != null)
                map.put(val.toString(), mapping.getDescribedType());

            for (int i = 0; i < subs.length; i++) {
                val = getClassIndicator(subs[i]);
                // If two subclasses have the same indicator, the later one replaces the earlier
                // one.
                if (val != null)
                    map.put(val.toString(), subs[i].getDescribedType());
            }

            _indicators = map;
        }

        Class cls = (Class) _indicators.get(indicator.toString());
        if (cls != null)
            return cls;
        throw new ClassNotFoundException(indicator.toString());
    }
}
