/*
 * Implements every MappingInfoListener callback as a no-op, so a subclass overrides only the type,
 * attribute or field events it needs.
 */
package kodo.jdbc.ide.meta;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;

/**
 *  Adapter class for mapping info listeners.
 */
public class MappingInfoAdapter implements MappingInfoListener
{
    /**
     * Object subclasses can synchronize on; nothing in the adapter locks it.
     */
    protected Object lock = new Integer (0);

    public void typeChanged (MappingInfo mi, String oldType, String newType)
    {
    }

    public void attributeKeyChanged (MappingInfo mi, String oldKey,
        String newKey)
    {
    }

    public void attributeChanged (MappingInfo mi, String key, String old,
        String value)
    {
    }

    public void attributeRemoved (MappingInfo mi, String key, String old)
    {
    }

    public void fieldAdded (MappingInfo mi, FieldMappingInfo fmi)
    {
    }

    public void fieldRemoved (MappingInfo mi, FieldMappingInfo fmi)
    {
    }
}
