package kodo.jdbc.ide.meta;

import java.util.EventListener;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;

/**
 * Hears the changes made to mapping infos through a
 * {@link MappingInfoManager}.
 */
public interface MappingInfoListener
    extends EventListener
{
    /**
     * Called after the info already holds the new type. The old and new types may each be null,
     * but they are never equal.
     */
    public void typeChanged (MappingInfo mi, String oldType, String newType);

    public void attributeKeyChanged (MappingInfo mi, String oldKey,
        String newKey);

    public void attributeChanged (MappingInfo mi, String key, String old,
        String value);

    public void attributeRemoved (MappingInfo mi, String key, String old);

    public void fieldAdded (MappingInfo mi, FieldMappingInfo fmi);

    public void fieldRemoved (MappingInfo mi, FieldMappingInfo fmi);
}
