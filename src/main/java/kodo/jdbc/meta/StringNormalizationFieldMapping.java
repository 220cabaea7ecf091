package kodo.jdbc.meta;

import java.util.Collection;

import kodo.meta.FieldMetaData;

/**
 * Normalizes String values when they are written and loaded.  The following
 * properties can be set on the field whose {@link FieldMetaData} is passed
 * to the constructor:
 *
 * <ul>
 *  <li>null-as-blank</li>
 *  <li>blank-as-null</li>
 *  <li>trim-leading</li>
 *  <li>trim-trailing</li>
 *  <li>pad</li>
 * </ul>
 */
public class StringNormalizationFieldMapping extends TransformationFieldMapping {

    public static final String TYPE = "string-normalize";
    public static final String ATTR_NULL_AS_BLANK = "null-as-blank";
    public static final String ATTR_BLANK_AS_NULL = "blank-as-null";
    public static final String ATTR_TRIM_LEADING = "trim-leading";
    public static final String ATTR_TRIM_TRAILING = "trim-trailing";
    public static final String ATTR_PAD = "pad";

    private Boolean nullAsBlank = null;
    private Boolean blankAsNull = null;
    private Boolean trimLeading = null;
    private Boolean trimTrailing = null;
    private Integer pad = null;

    public StringNormalizationFieldMapping (FieldMetaData meta) {
        super(meta);
    }

    public String getMappingType () {
        return TYPE;
    }

    protected int getDataStoreTypeCode () {
        // Values are always stored with type code 9, whatever the field's own type.
        return 9;
    }

    public Object getDataStoreValue (Object obj) {
        // Nulls are normalized too, so null-as-blank applies; non-String values pass through
        // untouched.
        if (obj == null || obj instanceof String)
            obj = normalize ((String)obj);
        return obj;
    }

    public Object getJavaValue (Object obj) {
        if (obj == null || obj instanceof String)
            obj = normalize ((String)obj);
        return obj;
    }

    public void addMappingInfoAttributes (Collection attrs) {
        super.addMappingInfoAttributes(attrs);
        attrs.add(ATTR_NULL_AS_BLANK);
        attrs.add(ATTR_BLANK_AS_NULL);
        attrs.add(ATTR_TRIM_LEADING);
        attrs.add(ATTR_TRIM_TRAILING);
        attrs.add(ATTR_PAD);
    }

    public void addExtensionKeys (Collection attrs) {
        super.addExtensionKeys(attrs);
        attrs.add(ATTR_NULL_AS_BLANK);
        attrs.add(ATTR_BLANK_AS_NULL);
        attrs.add(ATTR_TRIM_LEADING);
        attrs.add(ATTR_TRIM_TRAILING);
        attrs.add(ATTR_PAD);
    }


    public void fromMappingInfo (MappingInfo info, boolean adapt) {
        super.fromMappingInfo (info, adapt);

        String attrNullAsBlank = info.getAttribute(ATTR_NULL_AS_BLANK);
       // Mapping info takes precedence over the field's extension of the same name.
       if(attrNullAsBlank == null)
            attrNullAsBlank = getStringExtension(ATTR_NULL_AS_BLANK);
        // Any value other than exactly "true" turns the option off explicitly, while an absent
        // value leaves it unset.
        if (attrNullAsBlank != null)
            nullAsBlank = "true".equals(attrNullAsBlank)
                    ? Boolean.TRUE : Boolean.FALSE;

        String attrBlankAsNull = info.getAttribute(ATTR_BLANK_AS_NULL);
       if (attrBlankAsNull == null)
            attrBlankAsNull = getStringExtension(ATTR_BLANK_AS_NULL);
         if (attrBlankAsNull != null)
            blankAsNull = "true".equals(attrBlankAsNull)
                    ? Boolean.TRUE : Boolean.FALSE;

        String attrTrimLeading = info.getAttribute(ATTR_TRIM_LEADING);
       if (attrTrimLeading == null)
            attrTrimLeading = getStringExtension(ATTR_TRIM_LEADING);
       if (attrTrimLeading != null)
            trimLeading = "true".equals(attrTrimLeading)
                    ? Boolean.TRUE : Boolean.FALSE;

        String attrTrimTrailing = info.getAttribute(ATTR_TRIM_TRAILING);
       if (attrTrimTrailing == null)
            attrTrimTrailing = getStringExtension(ATTR_TRIM_TRAILING);
       if (attrTrimTrailing != null)
            trimTrailing = "true".equals(attrTrimTrailing)
                    ? Boolean.TRUE : Boolean.FALSE;

        String attrPad = info.getAttribute(ATTR_PAD);
        if (attrPad == null)
            attrPad = getStringExtension(ATTR_PAD);
        if (attrPad != null)
            pad = new Integer(attrPad);
    }

    public void toMappingInfo (MappingInfo info) {
        super.toMappingInfo (info);
        // Only options that were set are written, so unset options stay unset after a round trip.
        if (nullAsBlank != null)
            info.addAttribute(ATTR_NULL_AS_BLANK, nullAsBlank.toString());
        if (blankAsNull != null)
            info.addAttribute(ATTR_BLANK_AS_NULL, blankAsNull.toString());
        if (trimLeading != null)
            info.addAttribute(ATTR_TRIM_LEADING, trimLeading.toString());
        if (trimTrailing != null)
            info.addAttribute(ATTR_TRIM_TRAILING, trimTrailing.toString());
        if (pad != null)
            info.addAttribute(ATTR_PAD, pad.toString());
    }

    /**
     * Steps run in order: trim trailing, trim leading, pad or truncate, then null handling. With
     * pad 5, " ab  " trimmed both ways becomes "ab   "; with blank-as-null, "  " trimmed becomes
     * null.
     */
    public String normalize(String s) {
        if (Boolean.TRUE.equals(trimTrailing) && s != null)
            while (s.length() > 0 && Character.isWhitespace(s.charAt(s.length() - 1)))
                s = s.substring(0, s.length() - 1);

        if (Boolean.TRUE.equals(trimLeading) && s != null)
            while (s.length() > 0 && Character.isWhitespace(s.charAt(0)))
                s = s.substring(1);

        // A pad of zero or less is ignored, and padding always uses spaces on the right, so
        // trimming then padding can add trailing whitespace back.
        if (pad != null && pad.intValue() > 0 && s != null) {
            while (s.length() < pad.intValue())
                s += " ";
            while (s.length() > pad.intValue())
                s = s.substring(0, s.length() - 1);
        }

        // Null-as-blank runs before blank-as-null, so with both set a null ends up null again.
        if (Boolean.TRUE.equals(nullAsBlank) && s == null)
            s = "";

        if (Boolean.TRUE.equals(blankAsNull) && s != null && s.length() == 0)
            s = null;

        return s;
    }

    /**
     * Treat null values as blank; that is, return a blank instead
     * of a null when getJavaValue or getDataStoreValue is called.
     */
    public void setNullAsBlank (Boolean b) {
        nullAsBlank = b;
    }

    /**
     * Treat null values as blank; that is, return a blank instead
     * of a null when getJavaValue or getDataStoreValue is called.
     */
    public Boolean getNullAsBlank () {
        return nullAsBlank;
    }

    /**
     * Treat blank values as null; that is, return a null instead
     * of a blank when getJavaValue or getDataStoreValue is called.
     */
    public void setBlankAsNull (Boolean b) {
        blankAsNull = b;
    }

    /**
     * Treat blank values as null; that is, return a null instead
     * of a blank when getJavaValue or getDataStoreValue is called.
     */
    public Boolean getBlankAsNull () {
        return blankAsNull;
    }

    /**
     * Trim leading whitespace when getJavaValue or
     * getDataStoreValue is called.
     */
    public void setTrimLeading (Boolean b) {
        trimLeading = b;
    }

    /**
     * Trim leading whitespace when getJavaValue or
     * getDataStoreValue is called.
     */
    public Boolean getTrimLeading () {
        return trimLeading;
    }

    /**
     * Trim trailing whitespace when getJavaValue or
     * getDataStoreValue is called.
     */
    public void setTrimTrailing (Boolean b) {
        trimTrailing = b;
    }

    /**
     * Trim trailing whitespace when getJavaValue or
     * getDataStoreValue is called.
     */
    public Boolean getTrimTrailing () {
        return trimTrailing;
    }

    /**
     * Pad or truncate to the given length when getJavaValue or
     * getDataStoreValue is called.
     */
    public void setPad (Integer i) {
        pad = i;
    }

    /**
     * Pad or truncate to the given length when getJavaValue or
     * getDataStoreValue is called.
     */
    public Integer getPad () {
        return pad;
    }
}
