package kodo.jdbc.ide.meta;

import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;

/**
 * Copies and compares mapping infos.
 */
public class MappingInfoUtils
{
    /**
     * A deep copy of the given info, of the same kind; null for null.
     * A class info's indicators and source file are copied too.
     */
    public static MappingInfo clone (MappingInfo info)
    {
        if (info == null)
            return null;
        MappingInfo copy;
        if (info instanceof ClassMappingInfo) {
            ClassMappingInfo cls = (ClassMappingInfo) info;
            // The indicators are cloned by this same method, so a null indicator stays null.
            ClassMappingInfo c = new ClassMappingInfo (cls.getClassName ());
            c.setVersionIndicator (clone (cls.getVersionIndicator ()));
            c.setClassIndicator (clone (cls.getClassIndicator ()));
            c.setSourceFile (cls.getSourceFile ());
            copy = c;
        } else if (info instanceof FieldMappingInfo)
            copy = new FieldMappingInfo (((FieldMappingInfo) info).getName ());
        else
            copy = new MappingInfo ();
        // The class or field copy starts empty and is filled by transfer.
        transfer (info, copy);
        return copy;
    }

    /**
     * Make <code>to</code> hold the type, attributes and fields of
     * <code>from</code>. Returns <code>to</code>, or a copy of
     * <code>from</code> if <code>to</code> is null; null if
     * <code>from</code> is null. Indicators are not touched.
     */
    public static MappingInfo transfer (MappingInfo from, MappingInfo to)
    {
        if (from == null)
            return null;
        // clone calls back into transfer with a new non-null target, so this recursion stops after
        // one level.
        if (to == null)
            return clone (from);

        to.setMappingType (from.getMappingType ());
        // Clear all of to's attributes first, so none of its old attributes survive that from
        // lacks.
        String[] names = to.getAttributeNames ();
        for (int i = 0; i < names.length; i++)
            to.addAttribute (names[i], null);
        names = from.getAttributeNames ();
        for (int i = 0; i < names.length; i++)
            to.addAttribute (names[i], from.getAttribute (names[i]));

        FieldMappingInfo[] fields = to.getFields ();
        // Likewise drop all of to's fields before copying.
        for (int i = 0; i < fields.length; i++)
            to.removeField (fields[i].getName ());
        fields = from.getFields ();
        for (int i = 0; i < fields.length; i++)
            to.addField ((FieldMappingInfo) clone (fields[i]));
        return to;
    }

    /**
     * Whether both infos have the same type, attributes and fields; two
     * nulls are equal. Indicators are not compared.
     */
    public static boolean equals (MappingInfo a, MappingInfo b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (!eq (a.getMappingType (), b.getMappingType ()))
            return false;

        String[] names = a.getAttributeNames ();
        // Counts are compared first because the loop below walks only a's names; without this, an
        // extra attribute in b would go unnoticed.
        if (names.length != b.getAttributeNames ().length)
            return false;
        for (int i = 0; i < names.length; i++)
            if (!eq (a.getAttribute (names[i]), b.getAttribute (names[i])))
                return false;

        FieldMappingInfo[] fields = a.getFields ();
        if (fields.length != b.getFields ().length)
            return false;
        for (int i = 0; i < fields.length; i++) {
            // Fields are matched by name, not position, so their order does not matter. Each pair
            // is compared with this same method.
            FieldMappingInfo other = b.getField (fields[i].getName ());
            if (other == null || !equals (fields[i], other))
                return false;
        }
        return true;
    }

    private static boolean eq (String a, String b)
    {
        return (a == null) ? b == null : a.equals (b);
    }
}
