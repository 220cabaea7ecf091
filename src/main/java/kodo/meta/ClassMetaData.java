package kodo.meta;

import com.belridex.meta.SourceTracker;

import java.io.File;
import java.lang.reflect.Field;

import kodo.datacache.DataCache;

/**
 * Information about a persistence-capable type. Note that this metadata
 * is for a single class in an inheritance hierarchy, and should not be
 * assumed to include information about subclasses or superclasses except
 * where explicit.
 */
public interface ClassMetaData
    extends Extensions, Comparable, SourceTracker, Commentable {
    
    /**
     * Marker identity type for classes whose objects cannot be synchronized
     * with the database.
     */
    public static final int ID_NONDURABLE = 0;

    /**
     * Marker identity type for classes whose instances correspond with
     * datastore rows, and whose identity is represented by a datastore
     * identity (typically an oid).
     */
    public static final int ID_DATASTORE = 1;

    /**
     * Marker identity type for classes whose instances correspond with
     * datastore rows, and whose identity is an application identity
     * (composed of one or more persistent fields of the object itself).
     */
    public static final int ID_APPLICATION = 2;

    /**
     * Validation type enforcing that all metadata be fully-defined.
     */
    public static final int VALIDATE_ALL = 0;

    /**
     * Validation type enforcing that all unenhanced classes' metadata
     * be fully-defined.
     */
    public static final int VALIDATE_UNENHANCED = 1;

    /**
     * Validation type disabling metadata validation.
     */
    public static final int VALIDATE_NONE = 2;

    /**
     * Validation type enforcing that metadata files include all
     * information that would otherwise need to be determined from
     * enhanced classes, without resolving the metadata.
     */
    public static final int VALIDATE_NORESOLVE = 3;

    /**
     * Validation type enforcing that metadata files include all
     * information that would otherwise need to be determined from
     * enhanced classes, checked at runtime.
     */
    public static final int VALIDATE_RUNTIME = 4;

    /**
     * Marker detach type for classes that cannot be detached.
     */
    public static final int DETACH_FALSE = 0;

    /**
     * Marker detach type for classes that can be detached.
     */
    public static final int DETACH_TRUE = 1;

    /**
     * Marker detach type for classes that can be detached by
     * serialization.
     */
    public static final int DETACH_SERIALIZE = 3;

    /**
     * The name of the datacache extension.
     */
	public static final String DATA_CACHE = "data-cache";


    /**
     * The name of the datacache timeout extension.
     */
	public static final String DATA_CACHE_TIMEOUT = "data-cache-timeout";

    /**
     * The name of the detachable extension.
     */
	public static final String DETACHABLE = "detachable";
	
    /**
     * The name of the detached-objectid-field extension.
     */
	public static final String DETACH_OID_FIELD = "detached-objectid-field";
	
    /**
     * The name of the detached-state-field extension.
     */
	public static final String DETACH_STATE_FIELD = "detached-state-field";

    /**
     * The name of the lock groups extension.
     */	
	public static final String LOCK_GROUPS = "lock-groups";

    /**
     * The name of the subclass fetch mode extension.
     */	
	public static final String SUBCLASS_FETCH_MODE = "subclass-fetch-mode";
	
    /**
     * Array of known extension keys for this type.
     */
	public static final String[] EXTENSION_KEYS = new String[]{ 
		DATA_CACHE,
		DATA_CACHE_TIMEOUT,
		DETACHABLE,
		DETACH_OID_FIELD,
		DETACH_STATE_FIELD,
		LOCK_GROUPS,
		SUBCLASS_FETCH_MODE,
	};
    
    /**
     * Return the PersistenceManager's class loader, if known.
     */
    public ClassLoader getPMClassLoader();

    /**
     * Set the PersistenceManager's class loader, if known.
     */
    public void setPMClassLoader(ClassLoader loader);

    /**
     * Return the strictness level to use.
     */
    public int getValidate();

    /**
     * Set the strictness level to use.
     */
    public void setValidate(int validate);

    /**
     * The metadata repository for this metadata.
     */
    public JDOMetaDataRepository getRepository();

    /**
     * Set the metadata repository for this metadata.
     */
    public void setRepository(JDOMetaDataRepository repos);
        
    /**
     * Return the location that this type's metadata was read from, if known.
     */
    public File getSourceFile();

    /**
     * Optionally set the metadata location that this type's metadata was
     * read from.
     */
    public void setSourceFile(File source);

    /**
     * Return the class described by this metadata.
     */
    public Class getDescribedType();

    /**
     * Set the class described by this metadata.
     */
    public void setDescribedType(Class type);

    /**
     * Return the persistence-capable superclass of the described type,
     * or null if none.
     */
    public Class getPCSuperclass();

    /**
     * Set the persistence-capable superclass of the described type,
     * or null if none.
     */
    public void setPCSuperclass(Class pc);

    /**
     * Return the metadata for the persistence-capable class that
     * {@link #getDescribedType} extends, if any.
     */
    public ClassMetaData getPCSuperclassMetaData();

    /**
     * Optionally set the metadata for the persistence-capable class that
     * {@link #getDescribedType} extends.
     */
    public void setPCSuperclassMetaData(ClassMetaData meta);

    /**
     * Return the least derived metadata in the inheritance chain.
     */
    public ClassMetaData getLeastDerivedMetaData();

    /**
     * Return an array of persistence-capable classes that directly extend
     * this class.
     */
    public Class[] getPCSubclasses();

    /**
     * Return the metadata for all of the persistence-capable subclasses
     * of this class.
     */
    public ClassMetaData[] getPCSubclassMetaDatas();

    /**
     * Return the identity type to use.
     */
    public int getIdentityType();

    /**
     * Set the identity type to use.
     */
    public void setIdentityType(int type);

    /**
     * Return the type used as an object id, if any.
     */
    public Class getObjectIdClass();

    /**
     * Set the type used as an object id.
     */
    public void setObjectIdClass(Class cls);

    /**
     * Set whether this identity type uses a single field of the
     * application class.
     */
    public void setSingleFieldIdentity(boolean single);

    /**
     * Return whether this identity type uses a single field of the
     * application class.
     */
    public boolean isSingleFieldIdentity();

    /**
     * Return whether activation should ensure that the object is still in
     * its extent.
     */
    public boolean getRequiresExtent();

    /**
     * Set whether activation should ensure that the object is still in
     * its extent.
     */
    public void setRequiresExtent(boolean req);
 
    /**
     * Return the fields for this class, including inherited fields.
     */
    public FieldMetaData[] getFields();

    /**
     * Return the fields for this class in their listing order.
     */
    public FieldMetaData[] getFieldsInListingOrder();

    /**
     * Return all persistent fields declared locally by this metadata.
     */
    public FieldMetaData[] getDeclaredFields();

    /**
     * Return the fields in this class that are part of the primary key.
     */
    public FieldMetaData[] getPrimaryKeyFields();

    /**
     * Return the default fetch group fields in this class.
     */
    public FieldMetaData[] getDefaultFetchGroupFields();

    /**
     * Return the field at the given absolute managed index.
     */
    public FieldMetaData getField(int index);

    /**
     * Return the local field at the given relative managed index.
     */
    public FieldMetaData getDeclaredField(int index);

    /**
     * Return the field with the given name, or null if none.
     */
    public FieldMetaData getField(String name);

    /**
     * Return the local field with the given name, or null if none.
     */
    public FieldMetaData getDeclaredField(String name);

    /**
     * Return all declared unmanaged fields that qualify for persistence.
     */
    public FieldMetaData[] getDeclaredUnmanagedFields();

    /**
     * Return true if the field is a member of this class, taking into account
     * inheritance.
     */
    public boolean isMemberField(String field);

    /**
     * Add a field to this metadata.
     */
    public void addDeclaredField(FieldMetaData field);

    /**
     * Remove a field from this metadata. Returns true if the field was
     * removed, and false if there was no such field.
     */
    public boolean removeDeclaredField(FieldMetaData field);

    /**
     * Return the mode for fetching this type's related PC subclasses.
     */
    public int getSubclassFetchMode();

    /**
     * Set the mode for fetching this type's related PC subclasses.
     */
    public void setSubclassFetchMode(int fetchMode);
    
    /**
     * If the type was enhanced.
     */
	public boolean isEnhanced();

    /**
     * Whether the type supports instance callbacks.
     */
    public boolean isInstanceCallbacks();
    
	/**
     * Whether this type's metadata has been resolved.
	 */
	public boolean isResolved();

    /**
     * Return the datacache name to use for instances of this class.
     */
    public String getDataCacheName();

    /**
     * Set the datacache name to use for instances of this class.
     */
    public void setDataCacheName(String dataCacheName);

    /**
     * Return the timeout for the data cache.
     */
    public int getDataCacheTimeout();

    /**
     * Set the timeout for the data cache.
     */
    public void setDataCacheTimeout(int timeout);

    /**
     * Get the data cache configured for this class.
     */
    public DataCache getDataCache();
    
    /**
     * Return whether this type supports detachment.
     */
    public int getDetachable();

    /**
     * Set whether this type supports detachment.
     */
    public void setDetachable(int detachable);

    /**
     * Name of the mirror field that holds the object id of the originating
     * persistent instance.
     */
    public String getDetachObjectId();

    /**
     * Name of the mirror field that holds the object id of the originating
     * persistent instance.
     */
    public void setDetachObjectId(String detachObjectId);

    /**
     * Return the mirror field that holds the object id of the originating
     * persistent instance.
     */
    public Field getDetachObjectIdField();

    /**
     * Name of the mirror field that holds the persistent object's
     * disconnection state.
     */
    public String getDetachState();

    /**
     * Name of the mirror field that holds the persistent object's
     * disconnection state.
     */
    public void setDetachState(String detachState);
    
    /**
     * Return the mirror field that holds the persistent object's 
     * disconnection state.
     */
    public Field getDetachStateField();
    
	/**
	 * Invalidate the resolve state of this type.  
	 */
	public void invalidateResolve();

	/**
	 * Resolve metadata for all class and field mappings.
	 */
	public void resolve();
}
