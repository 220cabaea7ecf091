package kodo.jdbc.ide.meta;

import kodo.jdbc.meta.MappingInfo;

/**
 * Supplies the {@link TypeEditor}s that may edit a mapping info.
 */
public interface TypeEditorFactory
{
    /**
     * The editors available for the given info.
     *
     * @param uo the object the info maps, such as a metadata or a type;
     * may be null
     */
    public TypeEditor[] available (Object uo, MappingInfo info);
}
