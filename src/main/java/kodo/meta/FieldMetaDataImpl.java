package kodo.meta;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

import kodo.runtime.KodoPersistenceManager;
import kodo.util.GeneralException;
import kodo.util.UserException;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Default {@link FieldMetaData}. Settings that are kept as
 * <code>kodo</code> extensions are read from and written to them.
 */
public class FieldMetaDataImpl
    extends ExtensionsImpl
    implements FieldMetaData {

    private static final Localizer _loc = Localizer.forPackage
        (FieldMetaDataImpl.class);

    private static final String INVERSE_OWNER = "inverse-owner";
    private static final String INVERSE_LOGICAL = "inverse-logical";
    private static final String DEPENDENT = "dependent";
    private static final String ELEMENT_DEPENDENT = "element-dependent";
    private static final String KEY_DEPENDENT = "key-dependent";
    private static final String LRS = "lrs";
    private static final String TYPE = "type";
    private static final String ELEMENT_TYPE = "element-type";
    private static final String KEY_TYPE = "key-type";
    private static final String EAGER_FETCH_MODE = "eager-fetch-mode";
    private static final String FETCH_GROUP = "fetch-group";
    private static final String LOCK_GROUP = "lock-group";
    private static final String EXTERNALIZER = "externalizer";
    private static final String FACTORY = "factory";
    private static final String EXTERNAL_VALUES = "external-values";
    private static final String SEQUENCE_ASSIGNED = "sequence-assigned";
    private static final String[] EXTENSION_KEYS = new String[]{
        INVERSE_OWNER, INVERSE_LOGICAL, DEPENDENT, ELEMENT_DEPENDENT,
        KEY_DEPENDENT, LRS, TYPE, ELEMENT_TYPE, KEY_TYPE, EAGER_FETCH_MODE,
        FETCH_GROUP, LOCK_GROUP, EXTERNALIZER, FACTORY, EXTERNAL_VALUES,
        SEQUENCE_ASSIGNED,
    };

    /**
     * The array position is the mode number, and the name is what the extension stores.
     */
    static final String[] FETCH_MODES = { "none", "join", "parallel" };

    private ClassMetaData _owner;
    private String _name;
    private Class _decType;
    /**
     * -1 means the code is computed from the class on each call; setDeclaredTypeCode overrides it.
     */
    private int _decCode = -1;
    private Class _decElem = null;
    private int _decElemCode = -1;
    private Class _decKey = null;
    private int _decKeyCode = -1;
    private Class _proxy = null;
    private boolean _transient = false;
    private int _index = -1;
    private int _decIndex = -1;
    private int _listIndex = -1;
    private int _decPKIndex = -1;
    private int _manage = 0;
    private boolean _explicit = false;
    private boolean _pk = false;
    private int _nullValue = 0;
    private Boolean _dfg = null;
    private Boolean _embedded = null;
    private Boolean _elemEmbedded = null;
    private Boolean _keyEmbedded = null;
    private Comparator _comparator = null;
    private boolean _resolved = false;
    private final List _comments = new ArrayList ();

    public FieldMetaDataImpl (String name, Class type, ClassMetaData owner) {
        _name = name;
        _owner = owner;
        _decType = type;
    }

    public ClassMetaData getOwner () {
        return _owner;
    }

    public void setOwner (ClassMetaData owner) {
        _owner = owner;
    }

    public String getName () {
        return _name;
    }

    public void setName (String name) {
        _name = name;
    }

    public String getFullName () {
        // Requires an owner; with none, a NullPointerException is thrown.
        return _owner.getDescribedType ().getName () + "." + _name;
    }

    public Class getType () {
        return resolveType (getTypeName (), _decType);
    }

    public int getTypeCode () {
        // When the type extension names a class, the code comes from that class and any declared
        // code override is ignored.
        return (getTypeName () == null) ? getDeclaredTypeCode ()
            : typeCode (getType ());
    }

    public ClassMetaData getTypeMetaData () {
        return getMetaData (getType (), getTypeCode ());
    }

    public Class getDeclaredType () {
        return _decType;
    }

    public void setDeclaredType (Class type) {
        // The override is reset so the code follows the new type.
        _decType = type;
        _decCode = -1;
    }

    public int getDeclaredTypeCode () {
        return (_decCode != -1) ? _decCode : typeCode (_decType);
    }

    public void setDeclaredTypeCode (int type) {
        _decCode = type;
    }

    public ClassMetaData getDeclaredTypeMetaData () {
        return getMetaData (_decType, getDeclaredTypeCode ());
    }

    public Class getProxyType () {
        return _proxy;
    }

    public void setProxyType (Class proxyType) {
        _proxy = proxyType;
    }

    public boolean isTransient () {
        return _transient;
    }

    public void setTransient (boolean trans) {
        _transient = trans;
    }

    public int getIndex () {
        return _index;
    }

    public void setIndex (int index) {
        _index = index;
    }

    public int getDeclaredIndex () {
        return _decIndex;
    }

    public void setDeclaredIndex (int index) {
        _decIndex = index;
    }

    public int getListingIndex () {
        return _listIndex;
    }

    public void setListingIndex (int index) {
        _listIndex = index;
    }

    public int getDeclaredPrimaryKeyIndex () {
        return _decPKIndex;
    }

    public void setDeclaredPrimaryKeyIndex (int index) {
        _decPKIndex = index;
    }

    public int getPrimaryKeyIndex () {
        // The declared index counts only this class's key fields, and superclass key fields come
        // first. Example: declared index 1 under a superclass with 2 key fields gives 3.
        if (_decPKIndex == -1)
            return -1;
        ClassMetaData sup = _owner.getPCSuperclassMetaData ();
        return _decPKIndex + ((sup == null) ? 0
            : sup.getPrimaryKeyFields ().length);
    }

    public int getManagement () {
        return _manage;
    }

    public void setManagement (int manage) {
        // Management changes how the owner sorts its fields, so the owner must resolve again.
        _manage = manage;
        if (_owner != null)
            _owner.invalidateResolve ();
    }

    public boolean isPrimaryKey () {
        return _pk;
    }

    public void setPrimaryKey (boolean primKey) {
        // Key status changes the owner's key field set, so the owner must resolve again.
        _pk = primKey;
        if (_owner != null)
            _owner.invalidateResolve ();
    }

    /**
     * The flag sets how the enhanced class mediates access. Key fields mediate every write, and
     * fields whose management is not 3 only check writes. Fetch group fields check reads, and all
     * other fields mediate reads.
     */
    public byte getFieldFlag () {
        int flag;
        if (_pk)
            flag = PersistenceCapable.MEDIATE_WRITE;
        else if (_manage != 3)
            flag = PersistenceCapable.CHECK_WRITE;
        else if (isInDefaultFetchGroup ())
            flag = PersistenceCapable.CHECK_READ
                | PersistenceCapable.CHECK_WRITE;
        else
            flag = PersistenceCapable.MEDIATE_READ
                | PersistenceCapable.CHECK_WRITE;
        // Only non-transient fields are marked for serialization.
        if (!_transient)
            flag |= PersistenceCapable.SERIALIZABLE;
        // The PersistenceCapable flags are byte constants, so the cast keeps every bit set above.
        return (byte) flag;
    }

    public int getNullValue () {
        return _nullValue;
    }

    public void setNullValue (int nullValue) {
        _nullValue = nullValue;
    }

    public boolean isExplicit () {
        return _explicit;
    }

    public void setExplicit (boolean explicit) {
        _explicit = explicit;
    }

    /**
     * Defaults to true for persistent simple values.
     */
    public boolean isInDefaultFetchGroup () {
        // An explicit setting wins, even for fields whose management is not 3.
        if (_dfg != null)
            return _dfg.booleanValue ();
        // Fields whose management is not 3 are never in the group by default.
        if (_manage != 3)
            return false;
        int code = getTypeCode ();
        // Simple values are codes 0 to 9 except 7 (primitives and String), 14 (Date) and 16 to 26
        // (wrappers, BigDecimal, BigInteger, Locale). Enums also count, though they carry the
        // generic code 10.
        return (code <= 9 && code != 7) || code == 14 || (code >= 16
            && code <= 26) || (code == 10 && isEnum (getType ()));
    }

    public void setInDefaultFetchGroup (boolean dfg) {
        _dfg = (dfg) ? Boolean.TRUE : Boolean.FALSE;
    }

    public boolean isDefaultFetchGroupExplicit () {
        return _dfg != null;
    }

    /**
     * Defaults to false for relations and true for other values.
     */
    public boolean isEmbedded () {
        return (_embedded != null) ? _embedded.booleanValue ()
            : isEmbeddedDefault (getTypeCode ());
    }

    public void setEmbedded (boolean embedded) {
        _embedded = (embedded) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Class getElementType () {
        return resolveType (getElementTypeName (), getDeclaredElementType ());
    }

    public int getElementTypeCode () {
        return (getElementTypeName () == null) ? getDeclaredElementTypeCode ()
            : typeCode (getElementType ());
    }

    public ClassMetaData getElementTypeMetaData () {
        return getMetaData (getElementType (), getElementTypeCode ());
    }

    /**
     * Defaults to the component type of arrays and to Object for
     * collections and maps.
     */
    public Class getDeclaredElementType () {
        // An explicit element type wins. Otherwise arrays use their component type, and
        // collections (12) and maps (13) use Object.
        if (_decElem != null)
            return _decElem;
        if (_decType != null && _decType.isArray ())
            return _decType.getComponentType ();
        int code = getDeclaredTypeCode ();
        return (code == 12 || code == 13) ? Object.class : null;
    }

    public void setDeclaredElementType (Class cls) {
        _decElem = cls;
        // The override is reset so the code follows the new element type.
        _decElemCode = -1;
    }

    public int getDeclaredElementTypeCode () {
        return (_decElemCode != -1) ? _decElemCode
            : typeCode (getDeclaredElementType ());
    }

    public void setDeclaredElementTypeCode (int type) {
        _decElemCode = type;
    }

    public ClassMetaData getDeclaredElementTypeMetaData () {
        return getMetaData (getDeclaredElementType (),
            getDeclaredElementTypeCode ());
    }

    public boolean isElementEmbedded () {
        return (_elemEmbedded != null) ? _elemEmbedded.booleanValue ()
            : isEmbeddedDefault (getElementTypeCode ());
    }

    public void setElementEmbedded (boolean embedded) {
        _elemEmbedded = (embedded) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Class getKeyType () {
        return resolveType (getKeyTypeName (), getDeclaredKeyType ());
    }

    public int getKeyTypeCode () {
        return (getKeyTypeName () == null) ? getDeclaredKeyTypeCode ()
            : typeCode (getKeyType ());
    }

    public ClassMetaData getKeyTypeMetaData () {
        return getMetaData (getKeyType (), getKeyTypeCode ());
    }

    /**
     * Defaults to Object for maps.
     */
    public Class getDeclaredKeyType () {
        if (_decKey != null)
            return _decKey;
        // Only maps (code 13) get a default key type.
        return (getDeclaredTypeCode () == 13) ? Object.class : null;
    }

    public void setDeclaredKeyType (Class cls) {
        _decKey = cls;
        // The override is reset so the code follows the new key type.
        _decKeyCode = -1;
    }

    public int getDeclaredKeyTypeCode () {
        return (_decKeyCode != -1) ? _decKeyCode
            : typeCode (getDeclaredKeyType ());
    }

    public void setDeclaredKeyTypeCode (int type) {
        _decKeyCode = type;
    }

    public ClassMetaData getDeclaredKeyTypeMetaData () {
        return getMetaData (getDeclaredKeyType (), getDeclaredKeyTypeCode ());
    }

    public boolean isKeyEmbedded () {
        return (_keyEmbedded != null) ? _keyEmbedded.booleanValue ()
            : isEmbeddedDefault (getKeyTypeCode ());
    }

    public void setKeyEmbedded (boolean embedded) {
        _keyEmbedded = (embedded) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Comparator getComparator () {
        return _comparator;
    }

    public void setComparator (Comparator comp) {
        _comparator = comp;
    }

    public String getInverseOwner () {
        return getStringExtension (INVERSE_OWNER);
    }

    public void setInverseOwner (String inverse) {
        setExtension (INVERSE_OWNER, inverse);
    }

    public FieldMetaData getInverseOwnerMetaData () {
        String name = getInverseOwner ();
        ClassMetaData rel = getRelatedMetaData ();
        return (name == null || rel == null) ? null : rel.getField (name);
    }

    public String getInverseLogical () {
        return getStringExtension (INVERSE_LOGICAL);
    }

    public void setInverseLogical (String inverse) {
        setExtension (INVERSE_LOGICAL, inverse);
    }

    /**
     * The inverse owner, the logical inverse, and the fields of the related
     * type that name this field as their inverse owner.
     */
    public FieldMetaData[] getInverseMetaDatas () {
        List inverses = new ArrayList ();
        ClassMetaData rel = getRelatedMetaData ();
        if (rel != null) {
            // The order is inverse owner, then logical inverse, then related fields naming this
            // field as inverse owner. addInverse drops duplicates by equals.
            addInverse (inverses, getInverseOwnerMetaData ());
            if (getInverseLogical () != null)
                addInverse (inverses, rel.getField (getInverseLogical ()));
            FieldMetaData[] fields = rel.getFields ();
            for (int i = 0; i < fields.length; i++)
                if (_name.equals (fields[i].getInverseOwner ()))
                    addInverse (inverses, fields[i]);
        }
        return (FieldMetaData[]) inverses.toArray
            (new FieldMetaData[inverses.size ()]);
    }

    private static void addInverse (List inverses, FieldMetaData fmd) {
        if (fmd != null && !inverses.contains (fmd))
            inverses.add (fmd);
    }

    /**
     * The metadata of the related type: the element type of arrays and
     * collections, the value type of maps, else the field type.
     */
    private ClassMetaData getRelatedMetaData () {
        // For maps the element type is the value type.
        switch (getTypeCode ()) {
            case 11:
            case 12:
            case 13:
                return getElementTypeMetaData ();
            default:
                return getTypeMetaData ();
        }
    }

    public boolean isDependent () {
        return getBooleanExtension (DEPENDENT);
    }

    public void setDependent (boolean cascade) {
        setExtension (DEPENDENT, (cascade) ? "true" : null);
    }

    public boolean isElementDependent () {
        return getBooleanExtension (ELEMENT_DEPENDENT);
    }

    public void setElementDependent (boolean cascade) {
        setExtension (ELEMENT_DEPENDENT, (cascade) ? "true" : null);
    }

    public boolean isKeyDependent () {
        return getBooleanExtension (KEY_DEPENDENT);
    }

    public void setKeyDependent (boolean cascade) {
        setExtension (KEY_DEPENDENT, (cascade) ? "true" : null);
    }

    public boolean isLRS () {
        return getBooleanExtension (LRS);
    }

    public void setLRS (boolean lrs) {
        setExtension (LRS, (lrs) ? "true" : null);
    }

    public String getTypeName () {
        return getStringExtension (TYPE);
    }

    public void setTypeName (String type) {
        setExtension (TYPE, type);
    }

    public String getElementTypeName () {
        return getStringExtension (ELEMENT_TYPE);
    }

    public void setElementTypeName (String type) {
        setExtension (ELEMENT_TYPE, type);
    }

    public String getKeyTypeName () {
        return getStringExtension (KEY_TYPE);
    }

    public void setKeyTypeName (String type) {
        setExtension (KEY_TYPE, type);
    }

    /**
     * The mode (0 none, 1 join, 2 parallel), or -1 if not set.
     */
    public int getEagerFetchMode () {
        return toFetchMode (getStringExtension (EAGER_FETCH_MODE));
    }

    public void setEagerFetchMode (int mode) {
        // A negative mode removes the extension. Otherwise the mode must be 0 to 2, an index into
        // FETCH_MODES.
        setExtension (EAGER_FETCH_MODE, (mode < 0) ? null : FETCH_MODES[mode]);
    }

    public String getFetchGroup () {
        return getStringExtension (FETCH_GROUP);
    }

    public void setFetchGroup (String fg) {
        setExtension (FETCH_GROUP, fg);
    }

    /**
     * Defaults to <code>"default"</code>.
     */
    public String getLockGroup () {
        String lg = getStringExtension (LOCK_GROUP);
        return (lg == null) ? "default" : lg;
    }

    public void setLockGroup (String lg) {
        // "default" is stored as absent, so an explicit "default" and an unset lock group read
        // back the same.
        setExtension (LOCK_GROUP, ("default".equals (lg)) ? null : lg);
    }

    public boolean isExternalized () {
        return getExternalizer () != null || getExternalValues () != null;
    }

    /**
     * Convert the field value with the external values or the
     * externalizer, which is a method of the value or a static
     * <code>class.method</code> taking the value, optionally followed by
     * the persistence manager.
     */
    public Object getExternalValue (Object fieldVal,
        KodoPersistenceManager pm) {
        if (fieldVal == null)
            return null;
        Map vals = parseExternalValues ();
        if (vals != null) {
            // The lookup uses the value's toString(). A value absent from the table yields null,
            // which fromString passes through.
            String ext = (String) vals.get (fieldVal.toString ());
            // Without a type name the table value stays a string; with one it is converted to that
            // type.
            return (getTypeName () == null) ? ext : fromString (ext,
                getType ());
        }
        String ext = getExternalizer ();
        if (ext == null)
            return fieldVal;
        // Without a dot, the externalizer is an instance method of the value itself, taking
        // nothing or only the persistence manager.
        if (ext.indexOf ('.') == -1)
            return invoke (fieldVal.getClass (), ext, fieldVal, null, pm);
        // With a dot the name is split at the last dot: "a.b.C.m" means static method m of class
        // a.b.C, taking the value.
        return invoke (resolveType (ext.substring (0, ext.lastIndexOf ('.')),
            null), ext.substring (ext.lastIndexOf ('.') + 1), null, fieldVal,
            pm);
    }

    /**
     * Convert an external value back with the external values, the
     * factory (a static <code>class.method</code>, or a static method of
     * the field type) or a constructor of the field type.
     */
    public Object getFieldValue (Object externalVal,
        KodoPersistenceManager pm) {
        if (externalVal == null)
            return null;
        Map vals = parseExternalValues ();
        if (vals != null) {
            // The reverse lookup scans every entry. If several keys map to the same external
            // value, whichever the HashMap yields first wins.
            for (Iterator itr = vals.entrySet ().iterator (); itr.hasNext ();) {
                Map.Entry e = (Map.Entry) itr.next ();
                if (e.getValue ().equals (externalVal.toString ()))
                    return fromString ((String) e.getKey (), _decType);
            }
            // An external value missing from the table maps to null rather than failing.
            return null;
        }
        String fact = getFactory ();
        if (fact != null) {
            int dot = fact.lastIndexOf ('.');
            // A factory without a dot names a static method of the declared field type.
            Class cls = (dot == -1) ? _decType : resolveType
                (fact.substring (0, dot), null);
            return invoke (cls, fact.substring (dot + 1), null, externalVal,
                pm);
        }
        // Values already of the declared type are returned unchanged before any constructor is
        // tried.
        if (_decType.isInstance (externalVal))
            return externalVal;
        try {
            // Primitive declared types are wrapped so their wrapper's constructors are searched.
            // The first public one-argument constructor that accepts the value is used.
            Constructor[] cons = wrap (_decType).getConstructors ();
            for (int i = 0; i < cons.length; i++) {
                Class[] params = cons[i].getParameterTypes ();
                if (params.length == 1 && wrap (params[0]).isInstance
                    (externalVal))
                    return cons[i].newInstance (new Object[]{ externalVal });
            }
        } catch (Exception e) {
            // Reflection and constructor failures surface as a GeneralException wrapping the
            // cause.
            throw new GeneralException (e.toString (), e);
        }
        // Reached only when no constructor accepts the value.
        throw new UserException (_loc.get ("no-factory", this, externalVal));
    }

    /**
     * Call the named method: an instance method of <code>target</code>
     * or a static method of <code>cls</code> taking <code>arg</code>;
     * either may also take the persistence manager.
     */
    private Object invoke (Class cls, String name, Object target, Object arg,
        KodoPersistenceManager pm) {
        // args counts the leading value parameters: 1 for a static method that receives arg, 0 for
        // an instance method called on target.
        int args = (target == null) ? 1 : 0;
        Method[] meths = cls.getMethods ();
        for (int i = 0; i < meths.length; i++) {
            // Static methods are considered only when there is no target, and instance methods
            // only when there is one.
            if (!meths[i].getName ().equals (name)
                || Modifier.isStatic (meths[i].getModifiers ())
                != (target == null))
                continue;
            Class[] params = meths[i].getParameterTypes ();
            // A method may take one extra trailing parameter, which is filled with the persistence
            // manager. The first acceptable method in getMethods() order is called.
            if (params.length < args || params.length > args + 1
                || (args == 1 && !wrap (params[0]).isInstance (arg)))
                continue;
            Object[] vals = new Object[params.length];
            if (args == 1)
                vals[0] = arg;
            if (params.length > args)
                vals[args] = pm;
            try {
                return meths[i].invoke (target, vals);
            } catch (Exception e) {
                throw new GeneralException (e.toString (), e);
            }
        }
        // Reached when no public method matches the name, the static modifier and the parameters.
        throw new UserException (_loc.get ("no-method", cls, name, this));
    }

    /**
     * The table is parsed again on every call, so a changed extension takes effect at once.
     */
    private Map parseExternalValues () {
        String vals = getExternalValues ();
        if (vals == null)
            return null;
        Map map = new HashMap ();
        // The format is comma-separated key=value pairs. For example, "S=small, L=large" gives {S:
        // small, L: large}.
        String[] pairs = Strings.split (vals, ",", 0);
        for (int i = 0; i < pairs.length; i++) {
            // Each pair is split at its first '=', so values may contain '='. Keys and values are
            // trimmed, and a repeated key keeps its last value.
            int eq = pairs[i].indexOf ('=');
            if (eq == -1)
                throw new UserException (_loc.get ("bad-external-values",
                    this, vals));
            map.put (pairs[i].substring (0, eq).trim (),
                pairs[i].substring (eq + 1).trim ());
        }
        return map;
    }

    /**
     * Turn the string into a value of the given type through its
     * <code>valueOf(String)</code> method or string constructor.
     */
    private static Object fromString (String str, Class type) {
        // Strings and Object need no conversion, and null stays null.
        if (str == null || type == String.class || type == Object.class)
            return str;
        // A char takes the first character of the string.
        if (type == char.class || type == Character.class)
            return new Character (str.charAt (0));
        // Wrapping lets primitive types use their wrapper's valueOf.
        type = wrap (type);
        try {
            try {
                // valueOf(String) is preferred, and the String constructor is tried only when no
                // such method exists.
                return type.getMethod ("valueOf", new Class[]{ String.class }).
                    invoke (null, new Object[]{ str });
            } catch (NoSuchMethodException nsme) {
                return type.getConstructor (new Class[]{ String.class }).
                    newInstance (new Object[]{ str });
            }
        } catch (Exception e) {
            throw new GeneralException (e.toString (), e);
        }
    }

    public String getExternalizer () {
        return getStringExtension (EXTERNALIZER);
    }

    public void setExternalizer (String externalizer) {
        setExtension (EXTERNALIZER, externalizer);
    }

    public String getFactory () {
        return getStringExtension (FACTORY);
    }

    public void setFactory (String factory) {
        setExtension (FACTORY, factory);
    }

    public String getExternalValues () {
        return getStringExtension (EXTERNAL_VALUES);
    }

    public void setExternalValues (String values) {
        setExtension (EXTERNAL_VALUES, values);
    }

    public boolean isSequenceAssigned () {
        return getBooleanExtension (SEQUENCE_ASSIGNED);
    }

    public void setSequenceAssigned (boolean seqAssign) {
        setExtension (SEQUENCE_ASSIGNED, (seqAssign) ? "true" : null);
    }

    public boolean isResolved () {
        return _resolved;
    }

    public void invalidateResolve () {
        _resolved = false;
    }

    /**
     * Check that the named types can be loaded.
     */
    public void resolve () {
        // The flag is set only after all three type lookups succeed. A name that fails to load
        // throws UserException and leaves the field unresolved.
        if (_resolved)
            return;
        getType ();
        getElementType ();
        getKeyType ();
        _resolved = true;
    }

    public boolean usesIntermediate () {
        return false;
    }

    public Boolean usesImplData () {
        return null;
    }

    public Collection getComments () {
        // The live list is returned, so callers add comments to it directly.
        return _comments;
    }

    public void addExtensionKeys (Collection out) {
        for (int i = 0; i < EXTENSION_KEYS.length; i++)
            out.add (EXTENSION_KEYS[i]);
    }

    /**
     * Orders by owner type name, then by field name.
     */
    public int compareTo (Object other) {
        FieldMetaData fmd = (FieldMetaData) other;
        // An argument that is not a FieldMetaData throws ClassCastException, and both owners must
        // be set.
        int cmp = _owner.getDescribedType ().getName ().compareTo
            (fmd.getOwner ().getDescribedType ().getName ());
        return (cmp != 0) ? cmp : _name.compareTo (fmd.getName ());
    }

    public String toString () {
        return getFullName ();
    }

    private void setExtension (String key, String val) {
        // A null value removes the key, which is why boolean extensions store either "true" or
        // nothing.
        if (val == null)
            removeExtension (key);
        else
            addExtension (key, val);
    }

    static int toFetchMode (String mode) {
        if (mode == null)
            return -1;
        // A mode name maps to its index in FETCH_MODES.
        for (int i = 0; i < FETCH_MODES.length; i++)
            if (FETCH_MODES[i].equals (mode))
                return i;
        // Any other text must be a number, or Integer.parseInt throws NumberFormatException.
        return Integer.parseInt (mode);
    }

    private ClassMetaData getMetaData (Class type, int code) {
        // Only the relation codes 15 and 27 have class metadata. The result is null when the owner
        // has no repository.
        if (type == null || (code != 15 && code != 27))
            return null;
        JDOMetaDataRepository repos = _owner.getRepository ();
        if (repos == null)
            return null;
        return repos.getMetaData (type, _owner.getPMClassLoader (), false);
    }

    /**
     * Load the named class, trying the owner's package and
     * <code>java.lang</code> for unqualified names.
     */
    private Class resolveType (String name, Class def) {
        if (name == null)
            return def;
        // Primitive names never go through a class loader.
        Class prim = primitive (name);
        if (prim != null)
            return prim;
        // The PM class loader is used, else the owner's loader. A null loader makes Class.forName
        // use the bootstrap loader.
        ClassLoader loader = (_owner == null) ? null
            : _owner.getPMClassLoader ();
        if (loader == null && _owner != null)
            loader = _owner.getDescribedType ().getClassLoader ();
        // Unqualified names are tried as given, then in the owner's package, then in java.lang;
        // the first that loads wins.
        String[] names = new String[]{ name, null, null };
        if (name.indexOf ('.') == -1) {
            if (_owner != null)
                names[1] = Strings.getPackageName (_owner.getDescribedType ())
                    + "." + name;
            names[2] = "java.lang." + name;
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null)
                continue;
            try {
                // Classes are loaded without initialization, so static initializers do not run
                // while metadata resolves.
                return Class.forName (names[i], false, loader);
            } catch (ClassNotFoundException cnfe) {
            }
        }
        // Thrown only after every candidate name has failed to load.
        throw new UserException (_loc.get ("bad-type", name, this));
    }

    private static Class primitive (String name) {
        Class[] prims = { boolean.class, byte.class, char.class,
            double.class, float.class, int.class, long.class, short.class };
        for (int i = 0; i < prims.length; i++)
            if (prims[i].getName ().equals (name))
                return prims[i];
        return null;
    }

    private static Class wrap (Class type) {
        // Reference types and void come back unchanged.
        if (!type.isPrimitive ())
            return type;
        Class[] prims = { boolean.class, byte.class, char.class,
            double.class, float.class, int.class, long.class, short.class };
        Class[] wraps = { Boolean.class, Byte.class, Character.class,
            Double.class, Float.class, Integer.class, Long.class, Short.class };
        for (int i = 0; i < prims.length; i++)
            if (prims[i] == type)
                return wraps[i];
        return type;
    }

    private static boolean isEmbeddedDefault (int code) {
        // Relations (15, 27) and unknown objects (10) default to not embedded; every other code
        // defaults to embedded.
        return code != 15 && code != 27 && code != 10;
    }

    static boolean isEnum (Class type) {
        return type != null && Enum.class.isAssignableFrom (type);
    }

    /**
     * The type code of the given class; see {@link FieldMetaData}.
     */
    int typeCode (Class type) {
        // A null or unrecognised type gets code 10. The exact-match tables run before the
        // isAssignableFrom checks, so Integer gets 21 and Number itself gets 7.
        if (type == null)
            return 10;
        // Position in this array is the code: boolean 0, byte 1, char 2, double 3, float 4, int 5,
        // long 6, Number 7, short 8, String 9.
        Class[] codes = { boolean.class, byte.class, char.class, double.class,
            float.class, int.class, long.class, Number.class, short.class,
            String.class };
        for (int i = 0; i < codes.length; i++)
            if (codes[i] == type)
                return i;
        // Codes start at 16: Boolean 16, Byte 17, Character 18, Double 19, Float 20, Integer 21,
        // Long 22, Short 23, BigDecimal 24, BigInteger 25, Locale 26.
        Class[] objs = { Boolean.class, Byte.class, Character.class,
            Double.class, Float.class, Integer.class, Long.class,
            Short.class, BigDecimal.class, BigInteger.class, Locale.class };
        for (int i = 0; i < objs.length; i++)
            if (objs[i] == type)
                return 16 + i;
        // Arrays are tested before Collection and Map, so array types always get 11.
        if (type.isArray ())
            return 11;
        if (Collection.class.isAssignableFrom (type))
            return 12;
        if (Map.class.isAssignableFrom (type))
            return 13;
        if (Date.class.isAssignableFrom (type))
            return 14;
        // The PersistenceCapable interface would also pass the subclass check below, so it is
        // tested first to keep its own code 27.
        if (type == PersistenceCapable.class)
            return 27;
        if (PersistenceCapable.class.isAssignableFrom (type))
            return 15;
        // Number subclasses not matched exactly above share the code of Number.
        if (Number.class.isAssignableFrom (type))
            return 7;
        JDOMetaDataRepository repos = (_owner == null) ? null
            : _owner.getRepository ();
        // Interfaces are never looked up. A concrete class the repository has metadata for is
        // coded 15, like an enhanced class.
        if (repos != null && !type.isInterface () && repos.hasMetaData (type))
            return 15;
        return 10;
    }
}
