/*
 * Adds relational mapping state and defaults to a field's metadata, wrapping a FieldMetaData
 * delegate and keeping the owning ClassMapping that every repository lookup goes through. Row
 * writes, loading, selection, table and column access are left abstract, while most optional hooks
 * default to doing nothing, returning false, -1, null or the given argument. JDBC settings such as
 * type, size, index and delete action are stored as string extensions on the metadata, and each
 * setter removes the old key before adding a new one. Related class mappings, inverse mappings and
 * the auto-increment flag are looked up lazily and cached in fields. setOwner must run before any
 * repository-backed method, and resolve() loads the related mappings once per resolve cycle.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.DelegatingFieldMetaData;
import kodo.meta.ExtensionsImpl;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Helper class for field mappings.
 */ 
public abstract class AbstractFieldMapping
    extends DelegatingFieldMetaData
    implements Mapping, JDBCTypes, FieldMapping {

    /**
     * Cached class object for this type, filled on first use by classForName and shared by the
     * logger setup and assertTable so the lookup runs once.
     */
    static Class abstractFieldMappingClass;

    /**
     * The ternary assigns the cache while computing the argument, so this static initializer also
     * primes abstractFieldMappingClass.
     */
    private static final Localizer _loc = Localizer.forPackage
        (abstractFieldMappingClass == null
            ? (abstractFieldMappingClass = classForName(
            "kodo.jdbc.meta.AbstractFieldMapping"))
            : abstractFieldMappingClass);

    /**
     * Owning class mapping set by setOwner; getMappingRepository, assertRepository and
     * invalidateResolve all reach the repository or owner through it.
     */
    private ClassMapping _owner = null;
    /**
     * Optional override for table lookups; when null, getNonVirtualOwner falls back to _owner.
     */
    private ClassMapping _nonVirtualOwner = null;
    /**
     * Lazily filled caches for the mappings of related types; getters fill them only when the
     * matching type code is 15, and invalidateResolve clears only the type, element and key
     * entries, not the declared ones.
     */
    private ClassMapping _typeMapping = null;
    private ClassMapping _decTypeMapping = null;
    private ClassMapping _elementMapping = null;
    private ClassMapping _decElementMapping = null;
    private ClassMapping _keyMapping = null;
    private ClassMapping _decKeyMapping = null;
    /**
     * Starts as this rather than null because null is a valid cached answer meaning "no inverse
     * owner"; this means "not looked up yet".
     */
    private FieldMapping _inverseMapping = this;
    /**
     * Null until getInverseMappings runs; after that an empty array is a valid cached result and
     * is never recomputed.
     */
    private FieldMapping[] _inverseMappings = null;
    private boolean _resolved = false;
    /**
     * Three-state cache: null until isAutoIncrement first reads the extension or setAutoIncrement
     * writes it.
     */
    private Boolean _autoInc = null;

    public AbstractFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public MappingRepository getMappingRepository() {
        // Unlike assertRepository, this dereferences _owner directly and throws
        // NullPointerException if setOwner has not been called with a non-null owner.
        return _owner.getMappingRepository();
    }

    //////////////////////////////////
    // Default DB-specific operations
    //////////////////////////////////

    public boolean usesIntermediate() {
        return false;
    }

    public Boolean usesImplData() {
        return Boolean.FALSE;
    }

    public Column[] getKeyColumns() {
        // Returns the shared empty array rather than null, so callers can loop over key columns
        // without a null check.
        return Schemas.EMPTY_COLUMNS;
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // Base step only checks the info's attributes; subclasses that read mapping info build on
        // this validation.
        Mappings.validateMappingInfoAttributes(this, info);
    }

    public void addExtensionKeys(Collection exts) {
        // Keys are gathered in order: the delegate's, then FieldMapping.EXTENSION_KEYS, then
        // whatever the configured mapping factory adds for this field; the last step needs an
        // owner with a repository.
        super.addExtensionKeys(exts);
        exts.addAll(Arrays.asList(FieldMapping.EXTENSION_KEYS));
        ((JDBCConfiguration) getMappingRepository().getConfiguration()).
            getMappingFactoryInstance().addExtensionKeys(exts, this);
    }

    public void addMappingInfoAttributes(Collection attrs) {
    }

    public boolean supportsSelect(Select sel, int type, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        // True only when the type argument is 3 and the select already includes this field's
        // table, so subclasses must have getTable return the table in use.
        return type == 3 && sel.isSelected
            (getTable());
    }

    public int selectEagerParallel(Select sel, Select orig,
        KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        // Default eager hooks return -1 without touching either select, and the matching load
        // hooks below do nothing.
        return -1;
    }

    public int selectEagerJoin(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode) {
        return -1;
    }

    public boolean isEagerJoinToMany() {
        return false;
    }

    public void loadEagerParallel(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Result orig)
        throws SQLException {
    }

    public void loadEagerJoin(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
    }

    public Boolean isCustomInsert(KodoStateManager sm) {
        // Each isCustom* default returns Boolean.FALSE; the Boolean return type also lets
        // subclasses return null.
        return Boolean.FALSE;
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomDelete(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomNullEmbedded(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomDeleteEmbedded(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    /**
     * Store-level write hooks do nothing by default; the RowManager-based insert, update and
     * delete are abstract further down.
     */
    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    public void nullEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    public void deleteEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    public Object getDataStoreValue(Object val) {
        // Both datastore conversions return the value unchanged.
        return val;
    }

    public Object getKeyDataStoreValue(Object val) {
        return val;
    }

    public void appendIsEmpty(SQLBuffer sql, Select sel, Joins joins) {
        // Appends a predicate that is never true, so an emptiness test on this field matches no
        // row unless a subclass overrides it.
        sql.append("1 <> 1");
    }

    public Joins join(Joins joins) {
        // Each join hook returns the given joins unchanged, adding no join.
        return joins;
    }

    public Joins joinKey(Joins joins) {
        return joins;
    }

    public Joins joinRelation(Joins joins) {
        return joins;
    }

    public Joins joinKeyRelation(Joins joins) {
        return joins;
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException {
        return null;
    }

    ///////////////////
    // Resolve/Connect
    ///////////////////

    protected DBDictionary getDBDictionary() {
        // Needs an owner with a repository, since the configuration comes from
        // getMappingRepository.
        JDBCConfiguration conf = (JDBCConfiguration) getMappingRepository().
            getConfiguration();
        return conf.getDBDictionaryInstance();
    }

    private MappingRepository assertRepository() {
        // Checks both a missing owner and an owner without a repository, and reports the field's
        // full name in a FatalInternalException instead of failing with a NullPointerException.
        if (_owner == null || _owner.getMappingRepository() == null)
            throw new FatalInternalException(_loc.get("no-repos", getFullName
                ()));
        return _owner.getMappingRepository();
    }

    protected Table assertTable(Table table) {
        // A null table produces the "no-table" invalid-mapping error; otherwise the argument is
        // passed straight through, so callers can wrap getTable() inline.
        if (table == null)
            throw Mappings.invalidMapping("no-table", this,
                abstractFieldMappingClass == null
                    ? (abstractFieldMappingClass = classForName(
                    "kodo.jdbc.meta.AbstractFieldMapping"))
                    : abstractFieldMappingClass);
        return table;
    }

    //////////////////////
    // Extension accessors
    //////////////////////

    public String getFieldMappingName() {
        // Extension accessors keep settings as string extensions on the delegate; setters remove
        // the key first and add it back only for a non-default value, so null, 0 or false leaves
        // no extension.
        return getStringExtension("jdbc-field-map-name");
    }

    public void setFieldMappingName(String map) {
        removeExtension("jdbc-field-map-name");
        if (map != null)
            addExtension("jdbc-field-map-name", map);
    }

    public int getJDBCTypeCode() {
        String typeName = getStringExtension("jdbc-type");
        // No extension yields Types.OTHER; an unrecognized name turns the IllegalArgumentException
        // from Schemas into a FatalUserException naming this field and the bad string.
        if (typeName == null)
            return Types.OTHER;
        try {
            return Schemas.getJDBCType(typeName);
        } catch (IllegalArgumentException iae) {
            throw new FatalUserException(_loc.get("invalid-jdbc-type", this,
                typeName), iae);
        }
    }

    public void setJDBCTypeCode(int type) {
        removeExtension("jdbc-type");
        String typeName = Schemas.getJDBCName(type);
        // A null name or one starting with "UNKNOWN" in any case is not stored, so a later
        // getJDBCTypeCode returns Types.OTHER for that code.
        if (typeName != null && !typeName.toUpperCase().startsWith(
            "UNKNOWN"))
            addExtension("jdbc-type", typeName);
    }

    public String getSQLType() {
        return getStringExtension("jdbc-sql-type");
    }

    public void setSQLType(String type) {
        removeExtension("jdbc-sql-type");
        if (type != null)
            addExtension("jdbc-sql-type", type);
    }

    public int getSize() {
        return getIntExtension("jdbc-size");
    }

    public void setSize(int size) {
        removeExtension("jdbc-size");
        // setSize(0) only clears the key, since 0 is treated as "no size".
        if (size != 0)
            addExtension("jdbc-size", String.valueOf(size));
    }

    public int getElementSize() {
        // The extension key depends on the type code: 11 and 12 read "jdbc-element-size", 13 reads
        // "jdbc-value-size", and any other code returns 0 without reading an extension.
        switch (getTypeCode()) {
            case 11:
            case 12:
                return getIntExtension("jdbc-element-size");
            case 13:
                return getIntExtension("jdbc-value-size");
        }
        return 0;
    }

    public void setElementSize(int size) {
        // For codes other than 11, 12 and 13 nothing is written, so for example setElementSize(50)
        // on such a field is dropped and getElementSize still returns 0.
        switch (getTypeCode()) {
            case 11:
            case 12:
                removeExtension("jdbc-element-size");
                if (size != 0)
                    addExtension("jdbc-element-size", String.valueOf(size));
                break;
            case 13:
                removeExtension("jdbc-value-size");
                if (size != 0)
                    addExtension("jdbc-value-size", String.valueOf(size));
                break;
        }
    }

    public int getKeySize() {
        // Key size exists only for type code 13; the setter below likewise ignores every other
        // code.
        if (getTypeCode() == 13)
            return getIntExtension("jdbc-key-size");
        return 0;
    }

    public void setKeySize(int size) {
        if (getTypeCode() == 13) {
            removeExtension("jdbc-key-size");
            if (size != 0)
                addExtension("jdbc-key-size", String.valueOf(size));
        }
    }

    public int getIndexed() {
        // Mappings.getIndexedConstant converts the stored string to an int here and an int to a
        // string in the setters; setIndexed(0) just removes the key.
        return Mappings.getIndexedConstant(getStringExtension("jdbc-indexed"));
    }

    public void setIndexed(int idx) {
        removeExtension("jdbc-indexed");
        if (idx != 0)
            addExtension("jdbc-indexed", Mappings.getIndexedConstant(idx));
    }

    public int getElementIndexed() {
        switch (getTypeCode()) {
            case 11:
            case 12:
                return Mappings.getIndexedConstant(getStringExtension
                    ("jdbc-element-indexed"));
            case 13:
                return Mappings.getIndexedConstant(getStringExtension
                    ("jdbc-value-indexed"));
        }
        // Codes other than 11, 12 and 13 get 2 without any extension lookup, whereas those codes
        // take whatever the conversion returns for the stored string.
        return 2;
    }

    public void setElementIndexed(int idx) {
        switch (getTypeCode()) {
            case 11:
            case 12:
                removeExtension("jdbc-element-indexed");
                if (idx != 0)
                    addExtension("jdbc-element-indexed",
                        Mappings.getIndexedConstant(idx));
                break;
            case 13:
                removeExtension("jdbc-value-indexed");
                if (idx != 0)
                    addExtension("jdbc-value-indexed",
                        Mappings.getIndexedConstant(idx));
                break;
        }
    }

    public int getKeyIndexed() {
        if (getTypeCode() == 13)
            return Mappings.getIndexedConstant(getStringExtension
                ("jdbc-key-indexed"));
        // Like getKeySize, only type code 13 reads the key extension; other codes return the fixed
        // 2.
        return 2;
    }

    public void setKeyIndexed(int idx) {
        if (getTypeCode() == 13) {
            removeExtension("jdbc-key-indexed");
            if (idx != 0)
                addExtension("jdbc-key-indexed",
                    Mappings.getIndexedConstant(idx));
        }
    }

    public int getRefIndexed() {
        return Mappings.getIndexedConstant(getStringExtension
            ("jdbc-ref-indexed"));
    }

    public void setRefIndexed(int idx) {
        removeExtension("jdbc-ref-indexed");
        if (idx != 0)
            addExtension("jdbc-ref-indexed", Mappings.getIndexedConstant(idx));
    }

    public int getDeleteAction() {
        // The delete action extension is read only for type code 15, others get 1, but
        // isDeleteActionDeferred reads the same key for every type code.
        if (getTypeCode() == 15)
            return Mappings.getDeleteActionConstant(getStringExtension
                ("jdbc-delete-action"));
        return 1;
    }

    public boolean isDeleteActionDeferred() {
        return Mappings.isDeleteActionDeferred(getStringExtension
            ("jdbc-delete-action"));
    }

    public void setDeleteAction(int action, boolean defer) {
        if (getTypeCode() == 15) {
            removeExtension("jdbc-delete-action");

            // Action and defer flag are encoded into one string; action 0 removes the key and the
            // defer flag is discarded.
            if (action != 0) {
                String str = Mappings.getDeleteActionConstant(action, defer);
                addExtension("jdbc-delete-action", str);
            }
        }
    }

    public int getElementDeleteAction() {
        switch (getTypeCode()) {
            case 11:
            case 12:
                return Mappings.getDeleteActionConstant(getStringExtension
                    ("jdbc-element-delete-action"));
            case 13:
                return Mappings.getDeleteActionConstant(getStringExtension
                    ("jdbc-value-delete-action"));
        }
        return 1;
    }

    public boolean isElementDeleteActionDeferred() {
        // Stays null for codes other than 11, 12 and 13, and that null is what gets passed to
        // isDeleteActionDeferred.
        String str = null;
        switch (getTypeCode()) {
            case 11:
            case 12:
                str = getStringExtension("jdbc-element-delete-action");
                break;
            case 13:
                str = getStringExtension("jdbc-value-delete-action");
                break;
        }
        return Mappings.isDeleteActionDeferred(str);
    }

    public void setElementDeleteAction(int action, boolean defer) {
        // Uses the same code split as setElementSize: element key for 11 and 12, value key for 13,
        // no write otherwise.
        switch (getTypeCode()) {
            case 11:
            case 12:
                removeExtension("jdbc-element-delete-action");

                if (action != 0) {
                    String str = Mappings.getDeleteActionConstant(action,
                        defer);
                    addExtension("jdbc-element-delete-action", str);
                }
                break;
            case 13:
                removeExtension("jdbc-value-delete-action");

                if (action != 0) {
                    String str = Mappings.getDeleteActionConstant(action,
                        defer);
                    addExtension("jdbc-value-delete-action", str);
                }
                break;
        }
    }

    public int getKeyDeleteAction() {
        if (getTypeCode() == 13)
            return Mappings.getDeleteActionConstant(getStringExtension
                ("jdbc-key-delete-action"));
        return 1;
    }

    public boolean isKeyDeleteActionDeferred() {
        return Mappings.isDeleteActionDeferred(getStringExtension
            ("jdbc-key-delete-action"));
    }

    public void setKeyDeleteAction(int action, boolean defer) {
        if (getTypeCode() == 13) {
            removeExtension("jdbc-key-delete-action");

            if (action != 0) {
                String str = Mappings.getDeleteActionConstant(action, defer);
                addExtension("jdbc-key-delete-action", str);
            }
        }
    }

    public int getRefDeleteAction() {
        // The ref getters and setter below ignore the type code, unlike the element and key
        // variants.
        return Mappings.getDeleteActionConstant(getStringExtension
            ("jdbc-ref-delete-action"));
    }

    public boolean isRefDeleteActionDeferred() {
        return Mappings.isDeleteActionDeferred(getStringExtension
            ("jdbc-ref-delete-action"));
    }

    public void setRefDeleteAction(int action, boolean defer) {
        removeExtension("jdbc-ref-delete-action");

        if (action != 0) {
            String str = Mappings.getDeleteActionConstant(action, defer);
            addExtension("jdbc-ref-delete-action", str);
        }
    }

    public boolean isAutoIncrement() {
        // Reads the boolean extension only once; later calls use the cached object, and
        // invalidateResolve does not reset it.
        if (_autoInc == null)
            _autoInc = getBooleanExtension("jdbc-auto-increment")
                ? Boolean.TRUE
                : Boolean.FALSE;
        return _autoInc.booleanValue();
    }

    public void setAutoIncrement(boolean autoInc) {
        removeExtension("jdbc-auto-increment");
        if (autoInc)
            addExtension("jdbc-auto-increment", "true");
        // The cache is updated along with the extension so isAutoIncrement reflects the new value
        // without a reread.
        _autoInc = autoInc ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Return true if the given relation is to be handled as if to a persistent
     * object. Taking a class mapping lets us handle virtual mappings.
     */
    protected boolean isPCObjectRelation(ClassMapping relMap, int relCode) {
        // A virtual related mapping is checked first; otherwise only relation code 27 counts, and
        // a null mapping with any other code gives false.
        if (relMap != null && relMap.isVirtualMapping())
            return true;
        if (relCode == 27)
            return true;
        return false;
    }

    ////////////////////
    // Delegate methods
    ////////////////////

    public ClassMetaData getOwner() {
        // Returns the mapping rather than plain metadata, while setOwner gives the delegate the
        // unwrapped metadata.
        return getOwnerMapping();
    }

    public FieldMetaData getMetaData() {
        return getDelegate();
    }

    public ClassMapping getOwnerMapping() {
        return _owner;
    }

    public void setOwner(ClassMetaData owner) {
        // The cast requires a ClassMapping; the delegate gets that mapping's own metadata so it
        // never holds the mapping wrapper.
        _owner = (ClassMapping) owner;
        if (owner != null)
            super.setOwner(_owner.getMetaData());
        else
            super.setOwner(null);
    }

    public ClassMetaData getTypeMetaData() {
        return getTypeMapping();
    }

    /**
     * Set the non-virtual owner mapping.
     */
    public void setNonVirtualOwner(ClassMapping nonVirtualOwner) {
        _nonVirtualOwner = nonVirtualOwner;
    }

    /**
     * Return the non-virtual owner, or the owner mapping if not set.
     */
    public ClassMapping getNonVirtualOwner() {
        // Lets a subclass or caller route table lookups to another mapping while getOwnerMapping
        // still reports the real owner.
        return (_nonVirtualOwner != null) ? _nonVirtualOwner
            : getOwnerMapping();
    }

    protected Table getOwnerTable() {
        return getNonVirtualOwner().getTable();
    }

    public ClassMapping getTypeMapping() {
        // Looks up the mapping only for type code 15 and caches it; other codes return null, and a
        // null lookup result is retried on the next call.
        if (_typeMapping == null && getTypeCode() == 15)
            _typeMapping = assertRepository().getMapping(super
                .getTypeMetaData(), true);
        return _typeMapping;
    }

    public ClassMetaData getDeclaredTypeMetaData() {
        return getDeclaredTypeMapping();
    }

    public ClassMapping getDeclaredTypeMapping() {
        if (_decTypeMapping == null && getDeclaredTypeCode() == 15)
            _decTypeMapping = assertRepository().getMapping(super
                .getDeclaredTypeMetaData(), true);
        return _decTypeMapping;
    }

    public ClassMetaData getElementTypeMetaData() {
        return getElementTypeMapping();
    }

    public ClassMapping getElementTypeMapping() {
        if (_elementMapping == null && getElementTypeCode() == 15)
            _elementMapping = assertRepository().getMapping(super
                .getElementTypeMetaData(), true);
        return _elementMapping;
    }

    public ClassMetaData getDeclaredElementTypeMetaData() {
        return getDeclaredElementTypeMapping();
    }

    public ClassMapping getDeclaredElementTypeMapping() {
        if (_decElementMapping == null && getDeclaredElementTypeCode() ==
            15)
            _decElementMapping = assertRepository().getMapping(super
                .getDeclaredElementTypeMetaData(), true);
        return _decElementMapping;
    }

    public ClassMetaData getKeyTypeMetaData() {
        return getKeyTypeMapping();
    }

    public ClassMapping getKeyTypeMapping() {
        if (_keyMapping == null && getKeyTypeCode() == 15)
            _keyMapping = assertRepository().getMapping(super
                .getKeyTypeMetaData(), true);
        return _keyMapping;
    }

    public ClassMetaData getDeclaredKeyTypeMetaData() {
        return getDeclaredKeyTypeMapping();
    }

    public ClassMapping getDeclaredKeyTypeMapping() {
        if (_decKeyMapping == null && getDeclaredKeyTypeCode() == 15)
            _decKeyMapping = assertRepository().getMapping(super
                .getDeclaredKeyTypeMetaData(), true);
        return _decKeyMapping;
    }

    public FieldMetaData getInverseOwnerMetaData() {
        return getInverseOwnerMapping();
    }

    public synchronized FieldMapping getInverseOwnerMapping() {
        // The sentinel check and synchronization make the inverse lookup run once even with
        // concurrent callers, caching null when the delegate has no inverse.
        if (_inverseMapping == this) {
            FieldMetaData inverseMeta = super.getInverseOwnerMetaData();
            if (inverseMeta == null)
                _inverseMapping = null;
            else {
                ClassMapping mapping = assertRepository().getMapping(
                    inverseMeta.getOwner(), true);
                _inverseMapping = mapping.getFieldMapping(inverseMeta
                    .getIndex());
                // When the inverse at that index is a VirtualFieldMapping, the field is found
                // again by name in the mapping of this field's related type: the element type for
                // codes 11 and 12, the field type for code 15.
                if (_inverseMapping instanceof VirtualFieldMapping) {
                    ClassMetaData meta = null;
                    switch (getTypeCode()) {
                        case 11:
                        case 12:
                            meta = getElementTypeMetaData();
                            break;
                        case 15:
                            meta = getTypeMetaData();
                            break;
                    }
                    _inverseMapping = assertRepository().getMapping(meta, true)
                        .getFieldMapping(inverseMeta.getName());
                }
            }
        }
        return _inverseMapping;
    }

    public FieldMetaData[] getInverseMetaDatas() {
        return getInverseMappings();
    }

    public synchronized FieldMapping[] getInverseMappings() {
        // The array is built once with one entry per delegate inverse, each found by index in its
        // owner's mapping; invalidateResolve does not clear it.
        if (_inverseMappings == null) {
            FieldMetaData[] inverseMetas = super.getInverseMetaDatas();
            _inverseMappings = new FieldMapping[inverseMetas.length];
            MappingRepository repos = assertRepository();
            for (int i = 0; i < inverseMetas.length; i++) {
                ClassMapping mapping = repos.getMapping(inverseMetas[i]
                    .getOwner(), true);
                _inverseMappings[i] = mapping.getFieldMapping(inverseMetas[i]
                    .getIndex());
            }
        }
        return _inverseMappings;
    }

    public boolean isResolved() {
        return _resolved;
    }

    public void invalidateResolve() {
        // The owner is invalidated only when this field was resolved, and the three non-declared
        // type caches are cleared so the next resolve looks them up again.
        if (_resolved && _owner != null)
            _owner.invalidateResolve();
        _resolved = false;
        _typeMapping = null;
        _elementMapping = null;
        _keyMapping = null;
    }

    public void resolve() {
        // The delegate is resolved first, and _resolved is set before the related lookups, so a
        // resolve call that re-enters during those lookups returns at once.
        if (!super.isResolved())
            super.resolve();
        if (_resolved)
            return;
        _resolved = true;

        // load the mappings of all related classes
        getTypeMapping();
        getDeclaredTypeMapping();
        getElementTypeMapping();
        getDeclaredElementTypeMapping();
        getKeyTypeMapping();
        getDeclaredKeyTypeMapping();

        MappingRepository repos = getMappingRepository();
        JDOConfiguration conf = repos.getConfiguration();
        // Extension keys are validated only when the repository asks for it, reporting through the
        // "kodo.MetaData" log.
        if (repos.getValidateExtensionKeys())
            ExtensionsImpl.validateExtensionKeys(this, conf.getLog
                ("kodo.MetaData"), false);
    }

    /////////////////
    // Abstract ops
    /////////////////

    public abstract void delete(KodoStateManager sm, RowManager rm)
        throws SQLException;

    /**
     * Subclasses must supply row-level writes, schema references, table and columns, mapping
     * setup, mapping-info output, loading, projection, null checks and selection.
     */
    public abstract void update(KodoStateManager sm, RowManager rm)
        throws SQLException;

    public abstract void insert(KodoStateManager sm, RowManager rm)
        throws SQLException;

    public abstract void refSchemaComponents();

    public abstract Table getTable();

    public abstract boolean map();

    public abstract void toMappingInfo(MappingInfo info);

    public abstract String getMappingType();

    public abstract Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res, Joins joins)
        throws SQLException;

    public abstract void appendIsNotNull(SQLBuffer sql, Select sel,
        Joins joins);

    public abstract void appendIsNull(SQLBuffer sql, Select sel, Joins joins);

    public abstract void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException;

    public abstract void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException;

    public abstract int select(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode);

    public abstract Column[] getColumns();

    static Class classForName(String className) {
        try {
            // Loads the class by name and rethrows ClassNotFoundException as NoClassDefFoundError
            // with the same message, so callers need no checked-exception handling.
            Class cls = Class.forName(className);
            return cls;
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
