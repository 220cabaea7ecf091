package kodo.ide.util;

import com.belridex.ide.util.TypeTransferable;

/**
 * Transfers a persistent object (as the string form of its object id)
 * or the value of one of its fields, tagged with the value's type name.
 */
public class PCTransferable
    extends TypeTransferable
{
    /**
     * @param type the type of the dragged instance or field value
     * @param value the object id or field value as a string
     * @param fieldName the dragged field, or null for a whole instance;
     * drop targets match on the type only
     */
    public PCTransferable (Class type, String value, String fieldName)
    {
        // The transfer is tagged with the fully qualified type name, e.g. java.lang.String for a
        // string field value.
        super (type.getName (), value);
    }
}
