package kodo.jdbc.ide.meta;

import com.belridex.ide.util.SLabel;

/**
 * An abstract base class for TypeEditors, which delegates to a SLabel
 * instance for the label and description information.
 *
 * Subclasses need only to supply an appropriate newComponent method.
 *
 */
public abstract class TypeEditorImpl
    implements TypeEditor
{
    private final SLabel _label;
    private final String _type;

    /**
     * Both arguments are stored as given with no null check; a null label only fails later, when
     * getLabel or getTypeDescription reads it.
     */
    public TypeEditorImpl(final String type, final SLabel label)
    {
        _type  = type;
        _label = label;
    }

    public String getMappingType()
    {
        return _type;
    }

    public String getLabel ()
    {
        return _label.getLabel();
    }

    public String getTypeDescription()
    {
        return _label.getDesc();
    }

    public abstract MappingInfoComponent newComponent();
}
