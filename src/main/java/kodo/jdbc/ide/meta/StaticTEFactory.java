package kodo.jdbc.ide.meta;

import kodo.jdbc.meta.MappingInfo;

/**
 * A {@link TypeEditorFactory} that always offers the same editors.
 */
public class StaticTEFactory
    implements TypeEditorFactory
{
    private final TypeEditor[] _editors;

    public StaticTEFactory (TypeEditor[] editors)
    {
        _editors = editors;
    }

    public TypeEditor[] available (Object uo, MappingInfo info)
    {
        // The same array is returned whatever uo and info are, so every caller shares it.
        return _editors;
    }
}
