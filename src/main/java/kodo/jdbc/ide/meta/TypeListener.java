package kodo.jdbc.ide.meta;

import kodo.jdbc.meta.MappingInfo;

/**
 * A listener for changes in MappingInfo type.
 *
 */
public interface TypeListener
{
    /**
     * Notification of a change in mapping type from oldType to newType 
     * on mapping info info.
     */
    void mappingTypeChanged( MappingInfo info, String oldType, String newType );
}
