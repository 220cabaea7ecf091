package kodo.meta;

import java.util.Comparator;

import kodo.runtime.KodoPersistenceManager;

/**
 * Information about a field of a persistence-capable type. Type codes:
 * 0 boolean, 1 byte, 2 char, 3 double, 4 float, 5 int, 6 long, 7 number,
 * 8 short, 9 string, 10 object, 11 array, 12 collection, 13 map, 14 date,
 * 15 persistence-capable, 16-23 the primitive wrappers in the same order
 * without number, 24 big decimal, 25 big integer, 26 locale,
 * 27 untyped persistence-capable. Management: 0 none, 1 transactional,
 * 3 persistent. Null value: 0 none, 1 default, 2 exception.
 */
public interface FieldMetaData
    extends Extensions, Comparable, Commentable {

    /**
     * Set by the owner when the field is added to it.
     */
    public ClassMetaData getOwner ();

    public void setOwner (ClassMetaData owner);

    /**
     * The owner orders, numbers and looks up managed fields by this name.
     */
    public String getName ();

    public void setName (String name);

    /**
     * The owner's class name and the field name.
     */
    public String getFullName ();

    /**
     * The field type: the declared type unless a type extension says
     * otherwise.
     */
    public Class getType ();

    public int getTypeCode ();

    public ClassMetaData getTypeMetaData ();

    public Class getDeclaredType ();

    public void setDeclaredType (Class type);

    public int getDeclaredTypeCode ();

    public void setDeclaredTypeCode (int type);

    public ClassMetaData getDeclaredTypeMetaData ();

    public Class getProxyType ();

    public void setProxyType (Class proxyType);

    public boolean isTransient ();

    public void setTransient (boolean trans);

    /**
     * The absolute managed index of the field, or -1 if unmanaged.
     */
    public int getIndex ();

    /**
     * Set by the owner when it numbers its managed fields; -1 for unmanaged fields.
     */
    public void setIndex (int index);

    /**
     * The managed index relative to the owner's declared fields.
     */
    public int getDeclaredIndex ();

    /**
     * Set together with the absolute index; -1 for unmanaged fields.
     */
    public void setDeclaredIndex (int index);

    /**
     * The position of the field in its metadata document, or -1.
     */
    public int getListingIndex ();

    /**
     * The owner lists fields by this, putting -1 after the rest, with ties broken by name.
     */
    public void setListingIndex (int index);

    public int getDeclaredPrimaryKeyIndex ();

    /**
     * The position among the owner's declared primary key fields in name order, or -1.
     */
    public void setDeclaredPrimaryKeyIndex (int index);

    public int getPrimaryKeyIndex ();

    /**
     * 0 means unmanaged; the owner leaves such fields out of numbering and lookup by name.
     */
    public int getManagement ();

    public void setManagement (int manage);

    /**
     * The owner counts these to check against its identity type.
     */
    public boolean isPrimaryKey ();

    public void setPrimaryKey (boolean primKey);

    /**
     * The flags the enhancer gives the field (see
     * {@link javax.jdo.spi.PersistenceCapable}).
     */
    public byte getFieldFlag ();

    public int getNullValue ();

    public void setNullValue (int nullValue);

    /**
     * Whether the persistence modifier was given explicitly.
     */
    public boolean isExplicit ();

    public void setExplicit (boolean explicit);

    /**
     * The owner's getDefaultFetchGroupFields selects fields on this.
     */
    public boolean isInDefaultFetchGroup ();

    public void setInDefaultFetchGroup (boolean dfg);

    public boolean isDefaultFetchGroupExplicit ();

    public boolean isEmbedded ();

    public void setEmbedded (boolean embedded);

    public Class getElementType ();

    public int getElementTypeCode ();

    public ClassMetaData getElementTypeMetaData ();

    public Class getDeclaredElementType ();

    public void setDeclaredElementType (Class cls);

    public int getDeclaredElementTypeCode ();

    public void setDeclaredElementTypeCode (int type);

    public ClassMetaData getDeclaredElementTypeMetaData ();

    public boolean isElementEmbedded ();

    public void setElementEmbedded (boolean embedded);

    public Class getKeyType ();

    public int getKeyTypeCode ();

    public ClassMetaData getKeyTypeMetaData ();

    public Class getDeclaredKeyType ();

    public void setDeclaredKeyType (Class cls);

    public int getDeclaredKeyTypeCode ();

    public void setDeclaredKeyTypeCode (int type);

    public ClassMetaData getDeclaredKeyTypeMetaData ();

    public boolean isKeyEmbedded ();

    public void setKeyEmbedded (boolean embedded);

    public Comparator getComparator ();

    public void setComparator (Comparator comp);

    /**
     * The name of the field in the related type that owns this relation.
     */
    public String getInverseOwner ();

    public void setInverseOwner (String inverse);

    public FieldMetaData getInverseOwnerMetaData ();

    public String getInverseLogical ();

    public void setInverseLogical (String inverse);

    /**
     * The fields of the related type that are inverses of this field.
     */
    public FieldMetaData[] getInverseMetaDatas ();

    public boolean isDependent ();

    public void setDependent (boolean cascade);

    public boolean isElementDependent ();

    public void setElementDependent (boolean cascade);

    public boolean isKeyDependent ();

    public void setKeyDependent (boolean cascade);

    /**
     * Whether the field is a large result set.
     */
    public boolean isLRS ();

    public void setLRS (boolean lrs);

    public String getTypeName ();

    public void setTypeName (String type);

    public String getElementTypeName ();

    public void setElementTypeName (String type);

    public String getKeyTypeName ();

    public void setKeyTypeName (String type);

    public int getEagerFetchMode ();

    public void setEagerFetchMode (int mode);

    public String getFetchGroup ();

    public void setFetchGroup (String fg);

    public String getLockGroup ();

    public void setLockGroup (String lg);

    /**
     * Whether values are converted by an externalizer or external values.
     */
    public boolean isExternalized ();

    public Object getExternalValue (Object fieldVal,
        KodoPersistenceManager pm);

    public Object getFieldValue (Object externalVal,
        KodoPersistenceManager pm);

    public String getExternalizer ();

    public void setExternalizer (String externalizer);

    public String getFactory ();

    public void setFactory (String factory);

    public String getExternalValues ();

    public void setExternalValues (String values);

    public boolean isSequenceAssigned ();

    public void setSequenceAssigned (boolean seqAssign);

    public boolean isResolved ();

    public void invalidateResolve ();

    /**
     * The owner resolves its superclass before its declared fields, so inherited fields are
     * resolved first.
     */
    public void resolve ();

    /**
     * Whether loading the field needs an intermediate value.
     */
    public boolean usesIntermediate ();

    /**
     * Whether the field's data is kept as impl data; null if unknown.
     */
    public Boolean usesImplData ();
}
