package kodo.meta;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.jdo.InstanceCallbacks;
import javax.jdo.spi.PersistenceCapable;

import kodo.datacache.DataCache;
import kodo.datacache.DataCacheManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Default {@link ClassMetaData}. Managed fields are numbered by name
 * after the fields of the persistence-capable superclass. Settings kept
 * as <code>kodo</code> extensions are read from and written to them.
 */
public class ClassMetaDataImpl
    extends ExtensionsImpl
    implements ClassMetaData {

    private static final Localizer _loc = Localizer.forPackage
        (ClassMetaDataImpl.class);

    /**
     * Declared indexes follow this order, so adding or renaming a field can renumber the fields
     * sorted after it.
     */
    private static final Comparator NAME_ORDER = new Comparator () {
        public int compare (Object o1, Object o2) {
            return ((FieldMetaData) o1).getName ().compareTo
                (((FieldMetaData) o2).getName ());
        }
    };

    /**
     * Fields with a listing index come first in ascending order, then those with -1; ties fall
     * back to name. Example: indexes 2, -1, 0 sort as 0, 2, -1.
     */
    private static final Comparator LISTING_ORDER = new Comparator () {
        public int compare (Object o1, Object o2) {
            int i1 = ((FieldMetaData) o1).getListingIndex ();
            int i2 = ((FieldMetaData) o2).getListingIndex ();
            if (i1 == i2)
                return NAME_ORDER.compare (o1, o2);
            if (i1 == -1 || i2 == -1)
                return (i1 == -1) ? 1 : -1;
            return i1 - i2;
        }
    };

    private Class _type;
    private JDOMetaDataRepository _repos = null;
    private ClassLoader _loader = null;
    private int _validate = VALIDATE_ALL;
    private File _file = null;
    private Class _pcSuper = null;
    private ClassMetaData _superMeta = null;
    /**
     * -1 means unset, so getIdentityType derives the type instead.
     */
    private int _identity = -1;
    private Class _oidClass = null;
    /**
     * Null means unset, so isSingleFieldIdentity derives it from the object id class.
     */
    private Boolean _single = null;
    private boolean _requiresExtent = true;
    private final List _fields = new ArrayList ();
    private final List _comments = new ArrayList ();
    private boolean _resolved = false;

    // managed declared fields in index order; null when stale
    private FieldMetaData[] _managed = null;

    public ClassMetaDataImpl (Class type) {
        _type = type;
    }

    public ClassLoader getPMClassLoader () {
        return _loader;
    }

    public void setPMClassLoader (ClassLoader loader) {
        _loader = loader;
    }

    public int getValidate () {
        return _validate;
    }

    public void setValidate (int validate) {
        _validate = validate;
    }

    public JDOMetaDataRepository getRepository () {
        return _repos;
    }

    public void setRepository (JDOMetaDataRepository repos) {
        _repos = repos;
    }

    public File getSourceFile () {
        return _file;
    }

    public void setSourceFile (File source) {
        _file = source;
    }

    public String getTrackedResourceName () {
        return _type.getName ();
    }

    public Class getDescribedType () {
        return _type;
    }

    public void setDescribedType (Class type) {
        _type = type;
    }

    public Class getPCSuperclass () {
        return _pcSuper;
    }

    public void setPCSuperclass (Class pc) {
        // Cached superclass metadata and numbering are cleared because absolute indexes start
        // after the superclass's fields.
        _pcSuper = pc;
        _superMeta = null;
        _managed = null;
    }

    public ClassMetaData getPCSuperclassMetaData () {
        // Looked up lazily and cached; stays null without a repository. The superclass is
        // validated unless this class's validation is off.
        if (_superMeta == null && _pcSuper != null && _repos != null)
            _superMeta = _repos.getMetaData (_pcSuper, _loader,
                _validate != VALIDATE_NONE);
        return _superMeta;
    }

    public void setPCSuperclassMetaData (ClassMetaData meta) {
        _superMeta = meta;
        // Passing null keeps the old superclass type, so the next getPCSuperclassMetaData may look
        // it up again.
        if (meta != null)
            _pcSuper = meta.getDescribedType ();
        _managed = null;
    }

    public ClassMetaData getLeastDerivedMetaData () {
        ClassMetaData meta = this;
        // Returns this when there is no persistence-capable superclass metadata.
        while (meta.getPCSuperclassMetaData () != null)
            meta = meta.getPCSuperclassMetaData ();
        return meta;
    }

    public Class[] getPCSubclasses () {
        ClassMetaData[] subs = getPCSubclassMetaDatas ();
        List direct = new ArrayList ();
        for (int i = 0; i < subs.length; i++)
            if (subs[i].getPCSuperclass () == _type)
                direct.add (subs[i].getDescribedType ());
        return (Class[]) direct.toArray (new Class[direct.size ()]);
    }

    public ClassMetaData[] getPCSubclassMetaDatas () {
        if (_repos == null)
            return new ClassMetaData[0];
        ClassMetaData[] metas = _repos.getMetaDatas (_type, true, _loader,
            false);
        List subs = new ArrayList ();
        for (int i = 0; i < metas.length; i++)
            if (metas[i].getDescribedType () != _type)
                subs.add (metas[i]);
        return (ClassMetaData[]) subs.toArray (new ClassMetaData[subs.size ()]);
    }

    /**
     * Defaults to the superclass's identity type, else application identity
     * when an object id class is set, else datastore identity.
     */
    public int getIdentityType () {
        if (_identity != -1)
            return _identity;
        ClassMetaData sup = getPCSuperclassMetaData ();
        if (sup != null)
            return sup.getIdentityType ();
        // Example: no superclass and no object id class give datastore identity.
        return (_oidClass == null) ? ID_DATASTORE : ID_APPLICATION;
    }

    public void setIdentityType (int type) {
        _identity = type;
    }

    public Class getObjectIdClass () {
        // Inherited from the superclass only when none is set here.
        if (_oidClass == null && getPCSuperclassMetaData () != null)
            return getPCSuperclassMetaData ().getObjectIdClass ();
        return _oidClass;
    }

    public void setObjectIdClass (Class cls) {
        _oidClass = cls;
    }

    public void setSingleFieldIdentity (boolean single) {
        _single = (single) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Defaults to whether the object id class is a single field identity.
     */
    public boolean isSingleFieldIdentity () {
        if (_single != null)
            return _single.booleanValue ();
        Class oid = getObjectIdClass ();
        // Either single field identity base type counts.
        return oid != null && (kodo.util.SingleFieldIdentity.class.
            isAssignableFrom (oid) || javax.jdo.identity.SingleFieldIdentity.
            class.isAssignableFrom (oid));
    }

    public boolean getRequiresExtent () {
        return _requiresExtent;
    }

    public void setRequiresExtent (boolean req) {
        _requiresExtent = req;
    }

    public FieldMetaData[] getFields () {
        // Inherited fields come first, so each position equals the absolute index set by
        // getDeclaredFields. Example: 3 inherited and 2 declared fields fill indexes 0 to 4.
        FieldMetaData[] declared = getDeclaredFields ();
        ClassMetaData sup = getPCSuperclassMetaData ();
        if (sup == null)
            return declared;
        FieldMetaData[] inherited = sup.getFields ();
        FieldMetaData[] fields = new FieldMetaData[inherited.length
            + declared.length];
        System.arraycopy (inherited, 0, fields, 0, inherited.length);
        System.arraycopy (declared, 0, fields, inherited.length,
            declared.length);
        return fields;
    }

    /**
     * All declared fields, managed or not, in listing order.
     */
    public FieldMetaData[] getFieldsInListingOrder () {
        FieldMetaData[] fields = (FieldMetaData[]) _fields.toArray
            (new FieldMetaData[_fields.size ()]);
        // Sorts a copy; the order of _fields is untouched.
        Arrays.sort (fields, LISTING_ORDER);
        return fields;
    }

    /**
     * The managed declared fields, numbering them on first use.
     */
    public synchronized FieldMetaData[] getDeclaredFields () {
        // The cached array itself is returned, so callers must not modify it.
        if (_managed != null)
            return _managed;
        List managed = new ArrayList ();
        for (int i = 0; i < _fields.size (); i++) {
            FieldMetaData fmd = (FieldMetaData) _fields.get (i);
            // Management 0 means unmanaged; such fields get index -1 and take no slot.
            if (fmd.getManagement () != 0)
                managed.add (fmd);
            else {
                fmd.setIndex (-1);
                fmd.setDeclaredIndex (-1);
            }
        }
        FieldMetaData[] fields = (FieldMetaData[]) managed.toArray
            (new FieldMetaData[managed.size ()]);
        Arrays.sort (fields, NAME_ORDER);

        ClassMetaData sup = getPCSuperclassMetaData ();
        // Example: a superclass with 4 fields and declared fields b and a give a index 4 and b
        // index 5.
        int base = (sup == null) ? 0 : sup.getFields ().length;
        int pk = 0;
        for (int i = 0; i < fields.length; i++) {
            fields[i].setDeclaredIndex (i);
            fields[i].setIndex (base + i);
            // Primary key indexes count only declared key fields, in name order.
            fields[i].setDeclaredPrimaryKeyIndex ((fields[i].isPrimaryKey ())
                ? pk++ : -1);
        }
        // Kept until a field or the superclass changes, or resolution is invalidated.
        _managed = fields;
        return fields;
    }

    public FieldMetaData[] getPrimaryKeyFields () {
        // Covers inherited and declared fields, in absolute index order.
        return select (getFields (), true);
    }

    public FieldMetaData[] getDefaultFetchGroupFields () {
        return select (getFields (), false);
    }

    private static FieldMetaData[] select (FieldMetaData[] fields,
        boolean pks) {
        List out = new ArrayList ();
        for (int i = 0; i < fields.length; i++)
            if ((pks) ? fields[i].isPrimaryKey ()
                : fields[i].isInDefaultFetchGroup ())
                out.add (fields[i]);
        return (FieldMetaData[]) out.toArray (new FieldMetaData[out.size ()]);
    }

    public FieldMetaData getField (int index) {
        FieldMetaData[] fields = getFields ();
        // An out-of-range index gives null rather than an exception.
        return (index < 0 || index >= fields.length) ? null : fields[index];
    }

    public FieldMetaData getDeclaredField (int index) {
        FieldMetaData[] fields = getDeclaredFields ();
        return (index < 0 || index >= fields.length) ? null : fields[index];
    }

    /**
     * The managed field of the given name, declared or inherited.
     */
    public FieldMetaData getField (String name) {
        FieldMetaData fmd = getDeclaredField (name);
        // A declared but unmanaged field of this name does not hide a managed superclass field of
        // the same name.
        if (fmd != null && fmd.getManagement () != 0)
            return fmd;
        ClassMetaData sup = getPCSuperclassMetaData ();
        return (sup == null) ? null : sup.getField (name);
    }

    /**
     * The declared field of the given name, managed or not.
     */
    public FieldMetaData getDeclaredField (String name) {
        // Searches managed and unmanaged fields; the first match wins.
        for (int i = 0; i < _fields.size (); i++)
            if (((FieldMetaData) _fields.get (i)).getName ().equals (name))
                return (FieldMetaData) _fields.get (i);
        return null;
    }

    public FieldMetaData[] getDeclaredUnmanagedFields () {
        List out = new ArrayList ();
        for (int i = 0; i < _fields.size (); i++)
            if (((FieldMetaData) _fields.get (i)).getManagement () == 0)
                out.add (_fields.get (i));
        return (FieldMetaData[]) out.toArray (new FieldMetaData[out.size ()]);
    }

    public boolean isMemberField (String field) {
        return getField (field) != null;
    }

    public synchronized void addDeclaredField (FieldMetaData field) {
        // The owner is set before adding, and numbering is cleared so the next getDeclaredFields
        // renumbers.
        field.setOwner (this);
        _fields.add (field);
        _managed = null;
    }

    public synchronized boolean removeDeclaredField (FieldMetaData field) {
        _managed = null;
        return _fields.remove (field);
    }

    /**
     * The mode (0 none, 1 join, 2 parallel), or -1 if not set.
     */
    public int getSubclassFetchMode () {
        return FieldMetaDataImpl.toFetchMode (getStringExtension
            (SUBCLASS_FETCH_MODE));
    }

    public void setSubclassFetchMode (int fetchMode) {
        // A negative value removes the extension so the getter reports -1; other values index
        // FETCH_MODES, so one past its end throws.
        if (fetchMode < 0)
            removeExtension (SUBCLASS_FETCH_MODE);
        else
            addExtension (SUBCLASS_FETCH_MODE,
                FieldMetaDataImpl.FETCH_MODES[fetchMode]);
    }

    public boolean isEnhanced () {
        return PersistenceCapable.class.isAssignableFrom (_type);
    }

    public boolean isInstanceCallbacks () {
        return InstanceCallbacks.class.isAssignableFrom (_type);
    }

    public boolean isResolved () {
        return _resolved;
    }

    /**
     * The cache named by the <code>data-cache</code> extension, null if it
     * is <code>false</code>; defaults to the superclass's cache, else
     * <code>default</code>.
     */
    public String getDataCacheName () {
        String name = getStringExtension (DATA_CACHE);
        // The text false turns caching off; true or an absent value choose a cache.
        if ("false".equals (name))
            return null;
        if (name == null || "true".equals (name)) {
            ClassMetaData sup = getPCSuperclassMetaData ();
            // Example: absent with a superclass inherits its cache name; true gives default even
            // when there is a superclass.
            return (sup == null || name != null) ? "default"
                : sup.getDataCacheName ();
        }
        return name;
    }

    public void setDataCacheName (String dataCacheName) {
        // Null is stored as false so the getter returns null again.
        addExtension (DATA_CACHE, (dataCacheName == null) ? "false"
            : dataCacheName);
    }

    /**
     * The timeout in milliseconds, or -1 to use the cache's default.
     */
    public int getDataCacheTimeout () {
        // A value that is not an integer makes getIntExtension throw NumberFormatException.
        return (hasExtension (DATA_CACHE_TIMEOUT))
            ? getIntExtension (DATA_CACHE_TIMEOUT) : -1;
    }

    public void setDataCacheTimeout (int timeout) {
        if (timeout < 0)
            removeExtension (DATA_CACHE_TIMEOUT);
        else
            addExtension (DATA_CACHE_TIMEOUT, String.valueOf (timeout));
    }

    public DataCache getDataCache () {
        String name = getDataCacheName ();
        // Null without a cache name, a repository or a cache manager.
        if (name == null || _repos == null)
            return null;
        DataCacheManager mgr = _repos.getConfiguration ().
            getDataCacheManager ();
        return (mgr == null) ? null : mgr.getDataCache (name, true);
    }

    /**
     * From the <code>detachable</code> extension (<code>true</code>,
     * <code>false</code> or <code>serialize</code>); defaults to the
     * superclass's setting, else true.
     */
    public int getDetachable () {
        String val = getStringExtension (DETACHABLE);
        if (val == null) {
            ClassMetaData sup = getPCSuperclassMetaData ();
            // Absent settings are inherited, so a superclass value applies to all its subclasses
            // that set none.
            return (sup == null) ? DETACH_TRUE : sup.getDetachable ();
        }
        if ("serialize".equals (val))
            return DETACH_SERIALIZE;
        // Any text other than serialize or false counts as true.
        return ("false".equals (val)) ? DETACH_FALSE : DETACH_TRUE;
    }

    public void setDetachable (int detachable) {
        // Stored as the text the getter parses: serialize, true or false.
        addExtension (DETACHABLE, (detachable == DETACH_SERIALIZE)
            ? "serialize" : String.valueOf (detachable != DETACH_FALSE));
    }

    public String getDetachObjectId () {
        return getStringExtension (DETACH_OID_FIELD);
    }

    public void setDetachObjectId (String detachObjectId) {
        // Null removes the extension.
        setExtension (DETACH_OID_FIELD, detachObjectId);
    }

    public Field getDetachObjectIdField () {
        return getMirrorField (getDetachObjectId ());
    }

    public String getDetachState () {
        return getStringExtension (DETACH_STATE_FIELD);
    }

    public void setDetachState (String detachState) {
        setExtension (DETACH_STATE_FIELD, detachState);
    }

    public Field getDetachStateField () {
        return getMirrorField (getDetachState ());
    }

    private Field getMirrorField (String name) {
        if (name == null)
            return null;
        // Searches the described class, then its superclasses; the nearest declaration of the name
        // wins.
        for (Class c = _type; c != null; c = c.getSuperclass ()) {
            try {
                Field field = c.getDeclaredField (name);
                // Made accessible so private fields can be read and written.
                field.setAccessible (true);
                return field;
            } catch (NoSuchFieldException nsfe) {
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new UserException (_loc.get ("no-mirror-field", name, _type));
    }

    private void setExtension (String key, String val) {
        if (val == null)
            removeExtension (key);
        else
            addExtension (key, val);
    }

    public synchronized void invalidateResolve () {
        _resolved = false;
        // Numbering is cleared too, so the next resolve renumbers the fields.
        _managed = null;
    }

    /**
     * Resolve the superclass and the fields, and check the primary key
     * fields against the identity type unless validation is off.
     */
    public void resolve () {
        if (_resolved)
            return;
        // Marked resolved before the superclass and fields are resolved, so a cycle back to this
        // class returns at once instead of recursing.
        _resolved = true;
        ClassMetaData sup = getPCSuperclassMetaData ();
        // The superclass goes first, since the key checks below include inherited fields.
        if (sup != null)
            sup.resolve ();
        FieldMetaData[] fields = getDeclaredFields ();
        for (int i = 0; i < fields.length; i++)
            fields[i].resolve ();

        if (_validate == VALIDATE_NONE)
            return;
        // Counts inherited primary key fields as well.
        boolean pks = getPrimaryKeyFields ().length > 0;
        // Application identity needs both primary key fields and an object id class. On failure
        // _resolved is reset so a later call checks again.
        if (getIdentityType () == ID_APPLICATION
            && (!pks || getObjectIdClass () == null)) {
            _resolved = false;
            throw new UserException (_loc.get ("bad-app-id", _type));
        }
        // Primary key fields are only allowed with application identity.
        if (getIdentityType () != ID_APPLICATION && pks) {
            _resolved = false;
            throw new UserException (_loc.get ("pk-not-app-id", _type));
        }
    }

    public Collection getComments () {
        // The live list, so callers add and remove comments through it.
        return _comments;
    }

    public void addExtensionKeys (Collection out) {
        out.addAll (Arrays.asList (EXTENSION_KEYS));
    }

    /**
     * Orders by described type name.
     */
    public int compareTo (Object other) {
        return _type.getName ().compareTo (((ClassMetaData) other).
            getDescribedType ().getName ());
    }

    public String toString () {
        return _type.getName ();
    }
}
