package kodo.jdbc.ide.meta;

/**
 * A TypeEditor is able to create MappingInfoComponents for a particular
 * mapping type.
 *
 */
public interface TypeEditor
{
    /**
     * The mapping type edited by this TypeEditor.
     *
     * @see MappingInfo
     */
    public String getMappingType ();

    /**
     * The label to associate with this typeEditor when presenting it to
     * the user.
     */
    public String getLabel ();

    /**
     * The type description for this type.
     */
    public String getTypeDescription ();


    /**
     * Retrieve a new MappingInfoComponent which this TypeEditor editor
     * produces.
     */
    public MappingInfoComponent newComponent();
}
