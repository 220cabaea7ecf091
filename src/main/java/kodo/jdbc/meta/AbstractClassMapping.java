/*
 * Wraps a plain ClassMetaData delegate and presents its fields as FieldMapping objects, keeping
 * one mapping per field metadata in a map that addDeclaredField fills and getFieldMapping extends
 * on demand, either by creating a mapping or by reusing or re-owning the superclass mapping's one.
 * resolve() must run before most accessors: it resolves the delegate, builds the arrays of all,
 * primary key, default-fetch-group and non-virtual mapped fields, indexes joinable fields by
 * column, and picks a sequence factory, inheriting it from the nearest non-virtual superclass
 * mapping. Accessors guarded by assertResolved throw until then, and adding a field, or removing
 * one the delegate held, clears the resolved state so the next resolve() rebuilds. Storage,
 * loading and schema work are left to subclasses through abstract methods or no-op defaults, while
 * mapping settings are kept as string extensions on the delegate.
 */
package kodo.jdbc.meta;

import com.belridex.meta.SourceTrackers;
import com.belridex.rop.ResultObjectProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jdo.JDOHelper;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.SequenceFactoryValue;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.schema.SimpleSequenceFactory;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.DelegatingClassMetaData;
import kodo.meta.ExtensionsImpl;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.JDOState;
import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.runtime.KodoStateManager;
import kodo.util.ApplicationIds;
import kodo.util.FatalInternalException;
import kodo.util.FatalUserException;
import kodo.util.Id;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Adapts a standard {@link ClassMetaData} object to the mapping interface.
 */
/**
 * AbstractClassMapping装饰了ClassMetaData，即类的元数据。
 * 其核心方法就是resolve()方法。
 * 
 * 该类中几个关键属性
 * private FieldMapping[] _pkFields = null;				//主键字段
 * private FieldMapping[] _allDFGFields = null; 	//默认fetch字段
 * private FieldMapping[] _mappedFields = null; 	//非虚拟的映射字段
 * private Map _joinFields = null;								//列到可连接字段映射
 */   
public abstract class AbstractClassMapping
    extends DelegatingClassMetaData
    implements ClassMapping, Mapping {

    /**
     * Message lookups for the exceptions thrown here, keyed by names such as bad-joinable,
     * no-repos and resolve-required.
     */
    private static final Localizer _loc = Localizer.forPackage(AbstractClassMapping.class);

    /**
     * Set through setRepository; getDBDictionary, addExtensionKeys and field mapping creation read
     * it, and resolve throws FatalInternalException while it is still null.
     */
    private MappingRepository _repos = null;
    
    //此类是否解析过了
    private boolean _resolved = false;
    //映射信息
    private ClassMappingInfo _info = null;
    
    //字段元数据到FieldMapping的缓存，在addDeclaredField和getFieldMapping中填充
    private final Map _mappedMap = new TreeMap(); // Map<FieldMetaData,FieldMapping>

    /**
     * Null for a root mapping; getNonVirtualPCSuperclassMapping walks upward from here past
     * virtual links.
     */
    private ClassMapping _superMapping = null;
    /**
     * Cache rebuilt by getPCSubclassMappings whenever the delegate's subclass count differs from
     * this array's length.
     */
    private ClassMapping[] _subMappings = null;
    /**
     * Just this mapping for a non-virtual class; for a virtual one, the topmost non-virtual
     * subclass mappings, recomputed when the subclass count changes.
     */
    private ClassMapping[] _nonVirtualMappings = null;
    /**
     * Every field including inherited ones, in field index order; once set,
     * getFieldMapping(FieldMetaData) indexes into it instead of using _mappedMap.
     */
    private FieldMapping[] _allFields = null;
    //本类声明的字段映射
    private FieldMapping[] _fields = null;
    /**
     * Built lazily and cleared by invalidateResolve, so it can be read before resolve.
     */
    private FieldMapping[] _pkFields = null;			//主键字段
    private FieldMapping[] _allDFGFields = null;	//默认fetch字段
    /**
     * Values of _mappedMap that are not VirtualFieldMapping, in the TreeMap key order of their
     * metadata.
     */
    private FieldMapping[] _mappedFields = null;		
    //列到可连接字段映射
    private Map _joinFields = null; // Map<Column, JoinableMapping>
    /**
     * Inherited from the nearest non-virtual superclass mapping, otherwise built in resolve only
     * when a sequence is required; it can stay null.
     */
    private SequenceFactory _seqFactory = null;			//用于生成唯一id的generator
    /**
     * Lazy cache for isAutoIncrement, where null means not yet computed; setAutoIncrement writes
     * it directly.
     */
    private Boolean _autoInc = null;

    public AbstractClassMapping(ClassMetaData meta) {
        super(meta);
    }

    /**
     * Validates the attributes of the given mapping info.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // The adapt flag is not used here; only attribute validation happens.
        Mappings.validateMappingInfoAttributes(this, info);
    }

    /**
     * Accepted keys are gathered in three layers: the delegate's own, the fixed ClassMapping keys,
     * then any added by the configured mapping factory for this mapping.
     */
    public void addExtensionKeys(final Collection exts) {
        super.addExtensionKeys(exts);
        exts.addAll(Arrays.asList(ClassMapping.EXTENSION_KEYS));
        ((JDBCConfiguration) _repos.getConfiguration()).
            getMappingFactoryInstance().
            addExtensionKeys(exts, this);
    }

    public void addMappingInfoAttributes(Collection attrs) {
    }

    public MappingRepository getMappingRepository() {
        return _repos;
    }

    public ClassMappingInfo getMappingInfo() {
        return _info;
    }

    public void setMappingInfo(ClassMappingInfo info) {
        _info = info;
    }

    public ClassMapping[] getNonVirtualMappings() {
        // A non-virtual mapping stands for itself, so its one-element array is created once and
        // returned without locking.
        if (!isVirtualMapping()) {
            if (_nonVirtualMappings == null)
                _nonVirtualMappings = new ClassMapping[] { this };
            return _nonVirtualMappings;
        }

        // The lock keeps two callers from rebuilding and publishing the cache at the same time.
        synchronized (this) {
            // The old subclass count is read before getPCSubclassMappings, which may replace
            // _subMappings, so a subclass added since the last call makes len differ from
            // subs.length and forces a rebuild.
            int len = (_subMappings == null) ? 0 : _subMappings.length;
            ClassMapping[] subs = getPCSubclassMappings();
            if (_nonVirtualMappings == null || len != subs.length) {
                Collection mappings = new ArrayList(Arrays.asList(subs));
                // Removes every null entry; remove returns false once none remain and the loop
                // ends.
                while (mappings.remove(null))
                    ;
                // The TreeSet drops duplicates and orders the mappings by their natural ordering.
                mappings = new TreeSet(mappings);
                // Virtual subclasses are excluded, since only non-virtual mappings may be
                // returned.
                for (Iterator itr = mappings.iterator(); itr.hasNext();) {
                    if (((ClassMapping) itr.next()).isVirtualMapping())
                            itr.remove();
                }

                // Only the topmost mappings are kept: one whose non-virtual superclass is also in
                // the set is removed. Example: subclasses B and C where C extends B, both
                // non-virtual, gives [B]. Removals are collected first because removing from the
                // TreeSet while iterating it would throw ConcurrentModificationException.
                List clear = null;
                for (Iterator itr = mappings.iterator(); itr.hasNext();) {
                    ClassMapping map = (ClassMapping) itr.next();
                    ClassMapping sup = map.getNonVirtualPCSuperclassMapping();
                    if (sup != null && mappings.contains(sup)) {
                        if (clear == null)
                            clear = new ArrayList();
                        clear.add(map);
                    }
                }
                if (clear != null)
                    mappings.removeAll(clear);

                _nonVirtualMappings = (ClassMapping[]) mappings.toArray
                    (new ClassMapping[mappings.size()]);
            }
            return _nonVirtualMappings;
        }
    }
    
    public FieldMapping getEmbeddingMapping() {
        return null;
    }

    public boolean canDelegateEmbeddedInfo() {
        return false;
    }

    public JoinableMapping getJoinableMapping(Column col) {
        // the datastore identity primary key column has no field mapping
        if (getIdentityType() == ClassMetaData.ID_DATASTORE
            && col == getPrimaryKeyColumns()[0])
            return null;

        // Lookup order is this class's column index, then the superclass chain recursively; a
        // column that no mapping in the chain knows raises UserException.
        assertResolved();
        // _joinFields is only built in resolve, so the assertResolved call above guards against
        // reading a null map.
        JoinableMapping join = (JoinableMapping) _joinFields.get(col);
        if (join != null)
            return join;
        if (_superMapping != null){
            return _superMapping.getJoinableMapping(col);
        }
        throw new UserException(_loc.get("bad-joinable",col.getFullName(), this));
    }

    public Object getObjectId(JDBCStoreManager store, Result res, 
        ForeignKey fk, Joins joins) throws SQLException {
        // When this class's own primary key does not form the object id, the superclass mapping
        // reads it instead.
        if (!isPrimaryKeyObjectId(true))
            return getPCSuperclassMapping().getObjectId(store, res, fk, joins);

        Column[] pks = getPrimaryKeyColumns();
        if (getIdentityType() == ClassMetaData.ID_DATASTORE) {
            // With a foreign key, the id is read from the referencing column that fk pairs with
            // the first primary key column, not from the key column itself.
            Column col = (fk == null) ? pks[0] : fk.getColumn(pks[0]);
            long id = res.getLong(col, joins);
            // A zero read with wasNull set means SQL NULL and no referenced object; a real stored
            // 0 still produces an id.
            return (id == 0 && res.wasNull()) ? null : store.newDataStoreId(id,
                this);
        }


        // Values are slotted by primary key field index, not column index, since one field can
        // span several columns. Example: columns A1 and A2 on field a (index 0) and B on field b
        // (index 1); the A1 lookup fills vals[0] from both columns, A2 is then skipped, and B
        // fills vals[1].
        Object[] vals = new Object[getPrimaryKeyFieldMappings().length];
        JoinableMapping join;
        for (int i = 0; i < pks.length; i++) {
            join = getJoinableMapping(pks[i]);
            int pkIdx = join.getFieldMapping().getPrimaryKeyIndex();
            if (vals[pkIdx] == null) {
                vals[pkIdx] = join.getJoinValue(res, join.getColumns(), fk, 
                    joins);
                // Any null key part means the row references nothing, so null is returned instead
                // of a partial id.
                if (vals[pkIdx] == null)
                    return null;
            }
        }
        return ApplicationIds.fromPKValues(vals, this);
    }

    public void setAutoIncrementValue(KodoStateManager sm, JDBCStoreManager store,
        Column col, Connection conn) throws SQLException {
        // Reads the key the database generated for col on this connection; a column with no
        // joinable field, as for the datastore identity column, turns it into a new datastore id,
        // otherwise the owning field's mapping stores it.
        long autoInc = getDBDictionary().getGeneratedKey(col, conn);
        JoinableMapping jm = getJoinableMapping(col);
        if (jm == null)
            sm.setObjectId(store.newDataStoreId(autoInc, this));
        else
            jm.setAutoIncrementValue(sm, col, autoInc);
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
    }

    public Object getDataStoreValue(Object obj, Column[] cols) {
        // One column yields a single value, several an Object[] aligned with cols; an object with
        // no persistence manager or state manager yields null or an array of nulls.
        Object ret = (cols.length == 1) ? null : new Object[cols.length];
        KodoPersistenceManagerSPI pm = (KodoPersistenceManagerSPI)
            JDOHelper.getPersistenceManager(obj);
        KodoStateManager sm = (pm == null) ? null : pm.getStateManager(obj);
        if (sm == null)
            return ret;

        JoinableMapping join;
        Object val;
        for (int i = 0; i < cols.length; i++) {
            join = getJoinableMapping(cols[i]);
            // A null join is what getJoinableMapping returns for the datastore identity column,
            // whose value is the numeric key of the object id.
            if (join == null) {
                val = sm.getObjectId();
                if (val != null)
                    val = new Long(((Id) val).getKey());
            } else {
                // Fetches the field's current value by absolute index, then lets the joinable
                // mapping extract the part stored in this column.
                val = sm.fetch(join.getFieldMapping().getIndex());
                val = join.getJoinValue(val, cols[i]);
            }
            if (cols.length == 1)
                ret = val;
            else
                ((Object[]) ret)[i] = val;
        }
        return ret;
    }

    /**
     * Defaults report no custom insert, update or delete, and the store hooks below do nothing;
     * subclasses override them.
     */
    public Boolean isCustomInsert(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public Boolean isCustomDelete(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    public void insert(KodoStateManager sm, JDBCStoreManager store) 
        throws SQLException {
    }

    public void update(KodoStateManager sm, JDBCStoreManager store) 
        throws SQLException {
    }

    public void delete(KodoStateManager sm, JDBCStoreManager store) 
        throws SQLException {
    }

    /**
     * Eager selects are allowed unless a subclass says otherwise.
     */
    public boolean supportsEagerSelect(Select sel, KodoStateManager sm, 
        ClassMapping base, JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        return true;
    }

    /**
     * Default loaders return null or false; subclasses that can load override them.
     */
    public ResultObjectProvider load(JDBCStoreManager store, boolean subclasses,
        JDBCFetchConfiguration fetch, long startIdx, long endIdx) 
        throws SQLException {
        return null;
    }

    public boolean load(KodoStateManager sm, JDBCStoreManager store, 
        JDOState state, JDBCFetchConfiguration fetch)
        throws SQLException, ClassNotFoundException {
        return false;
    }

    public boolean load(KodoStateManager sm, JDBCStoreManager store, 
        JDBCFetchConfiguration fetch, Result result)
        throws SQLException {
        return false;
    }

    /**
     * Looked up from the repository's configuration on each call rather than cached.
     */
    public DBDictionary getDBDictionary() {
        JDBCConfiguration conf = (JDBCConfiguration)
            _repos.getConfiguration();
        return conf.getDBDictionaryInstance();
    }

    public String getClassMappingName() {
        return getStringExtension("jdbc-class-map-name");
    }

    /**
     * Settings live as string extensions on the delegate; each setter removes the old value first,
     * and null leaves the extension absent.
     */
    public void setClassMappingName(String map) {
        removeExtension("jdbc-class-map-name");
        if (map != null)
            addExtension("jdbc-class-map-name", map);
    }

    public String getVersionIndicatorName() {
        return getStringExtension("jdbc-version-ind-name");
    }

    public void setVersionIndicatorName(String ind) {
        removeExtension("jdbc-version-ind-name");
        if (ind != null)
            addExtension("jdbc-version-ind-name", ind);
    }

    public String getClassIndicatorName() {
        return getStringExtension("jdbc-class-ind-name");
    }

    public void setClassIndicatorName(String ind) {
        removeExtension("jdbc-class-ind-name");
        if (ind != null)
            addExtension("jdbc-class-ind-name", ind);
    }

    public int getVersionIndicatorIndexed() {
        return Mappings.getIndexedConstant(getStringExtension
            ("jdbc-version-ind-indexed"));
    }

    /**
     * Zero is never stored, so setting 0 just clears the extension; the getter converts the stored
     * string back through Mappings.
     */
    public void setVersionIndicatorIndexed(int idx) {
        removeExtension("jdbc-version-ind-indexed");
        if (idx != 0)
            addExtension("jdbc-version-ind-indexed", 
                Mappings.getIndexedConstant(idx));
    }

    public int getClassIndicatorIndexed() {
        return Mappings.getIndexedConstant(getStringExtension
            ("jdbc-class-ind-indexed"));
    }

    public void setClassIndicatorIndexed(int idx) {
        removeExtension("jdbc-class-ind-indexed");
        if (idx != 0)
            addExtension("jdbc-class-ind-indexed", 
                Mappings.getIndexedConstant(idx));
    }

    public int getRefDeleteAction() {
        return Mappings.getDeleteActionConstant(getStringExtension
            ("jdbc-ref-delete-action"));
    }

    public boolean isRefDeleteActionDeferred() {
        return Mappings.isDeleteActionDeferred(getStringExtension
            ("jdbc-ref-delete-action"));
    }

    /**
     * The deferred flag is folded into the stored string, and isRefDeleteActionDeferred reads it
     * back from the same extension; action 0 clears it.
     */
    public void setRefDeleteAction(int action, boolean deferred) {
        removeExtension("jdbc-ref-delete-action");
        if (action != 0) {
            String str = Mappings.getDeleteActionConstant(action, deferred);
            addExtension("jdbc-ref-delete-action", str);
        }
    }

    public String getSequenceFactory() {
        return getStringExtension("jdbc-sequence-factory");
    }

    public void setSequenceFactory(String plugin) {
        removeExtension("jdbc-sequence-factory");
        if (plugin != null)
            addExtension("jdbc-sequence-factory", plugin);
    }

    /**
     * Only valid after resolve chooses the factory; it may be null when no sequence was required.
     */
    public SequenceFactory getSequenceFactoryInstance() {
        assertResolved();
        return _seqFactory;
    }

    public boolean isAutoIncrement() {
        // With a non-virtual superclass the value is inherited, so only root mappings read the
        // jdbc-auto-increment extension; the result is then cached.
        if (_autoInc == null) {
            ClassMapping sup = getNonVirtualPCSuperclassMapping();
            boolean inc;
            if (sup != null)
                inc = sup.isAutoIncrement();
            else
                inc = getBooleanExtension("jdbc-auto-increment");
            _autoInc = (inc) ? Boolean.TRUE : Boolean.FALSE;
        }
        return _autoInc.booleanValue();
    }

    public void setAutoIncrement(boolean autoInc) {
        removeExtension("jdbc-auto-increment");
        if (autoInc)
            addExtension("jdbc-auto-increment", "true");
        // Writing the cache directly means the value set here is returned even on a subclass
        // mapping, whose getter would otherwise inherit.
        _autoInc = (autoInc) ? Boolean.TRUE : Boolean.FALSE;
    }

    public JDOMetaDataRepository getRepository() {
        return _repos;
    }

    public ClassMetaData getMetaData() {
        return getDelegate();
    }

    public void setRepository(JDOMetaDataRepository repos) {
        // This mapping keeps the MappingRepository while the delegate metadata is given that
        // repository's own delegate; an argument of another type fails the cast.
        _repos = (MappingRepository) repos;
        if (_repos != null)
            super.setRepository(_repos.getDelegate());
        else
            super.setRepository(null);
    }

    public ClassMetaData getPCSuperclassMetaData() {
        return getPCSuperclassMapping();
    }

    public ClassMapping getPCSuperclassMapping() {
        return _superMapping;
    }

    public ClassMapping getNonVirtualPCSuperclassMapping() {
        if (_superMapping == null)
            return null;
        // Virtual mappings are skipped by recursing upward until a non-virtual one or the root is
        // reached.
        if (!_superMapping.isVirtualMapping())
            return _superMapping;
        return _superMapping.getNonVirtualPCSuperclassMapping();
    }

    public void setPCSuperclassMetaData(ClassMetaData meta) {
        setPCSuperclassMapping((ClassMapping) meta);
    }

    public void setPCSuperclassMapping(ClassMapping superMapping) {
        // Both layers stay linked: this mapping points to the superclass mapping and the delegate
        // to that mapping's plain metadata.
        _superMapping = superMapping;
        super.setPCSuperclassMetaData((superMapping == null)
            ? null : superMapping.getMetaData());
    }
    
    /**
     * 获得子类的类映射
     */
    public ClassMetaData[] getPCSubclassMetaDatas() {
        return getPCSubclassMappings();
    }
    
    public ClassMapping[] getPCSubclassMappings() {
        assertResolved();

        ClassMetaData[] metas = super.getPCSubclassMetaDatas();
        synchronized (this) {
            // The cache is rebuilt whenever the delegate reports a different number of subclasses,
            // so subclasses registered later are picked up.
            if ((_subMappings == null) || (_subMappings.length != metas.length)) {
                _subMappings = new ClassMapping[metas.length];
                for (int i = 0; i < metas.length; i++)
                    _subMappings[i] = _repos.getMapping
                        (metas[i], true);
            }
        }
        return _subMappings;
    }

    public FieldMetaData[] getFields() {
        return getFieldMappings();
    }

    public FieldMapping[] getFieldMappings() {
        assertResolved();

        return _allFields;
    }

    public FieldMetaData[] getDeclaredFields() {
        return getDeclaredFieldMappings();
    }

    public FieldMapping[] getDeclaredFieldMappings() {
        // Built lazily from the delegate's declared fields and dropped by invalidateResolve.
        if (_fields == null)
            _fields = getMappings(super.getDeclaredFields());
        return _fields;
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        return getPrimaryKeyFieldMappings();
    }

    public FieldMapping[] getPrimaryKeyFieldMappings() {
        if (_pkFields == null)
            _pkFields = getMappings(super.getPrimaryKeyFields());
        return _pkFields;
    }

    public FieldMetaData[] getDefaultFetchGroupFields() {
        return getDefaultFetchGroupFieldMappings();
    }

    public FieldMapping[] getDefaultFetchGroupFieldMappings() {
        assertResolved();

        return _allDFGFields;
    }

    public FieldMapping[] getMappedFieldMappings() {
        assertResolved();

        return _mappedFields;
    }

    public FieldMetaData getField(int index) {
        return getFieldMapping(index);
    }

    public FieldMapping getFieldMapping(int index) {
        // Index and name lookups all find the delegate's FieldMetaData first, then map it through
        // getFieldMapping(FieldMetaData); an unknown field gives null there.
        return getFieldMapping(super.getField(index));
    }

    public FieldMetaData getDeclaredField(int index) {
        return getDeclaredFieldMapping(index);
    }

    public FieldMapping getDeclaredFieldMapping(int index) {
        return getFieldMapping(super.getDeclaredField(index));
    }

    public FieldMetaData getField(String name) {
        return getFieldMapping(name);
    }

    public FieldMapping getFieldMapping(String name) {
        return getFieldMapping(super.getField(name));
    }

    public FieldMetaData getDeclaredField(String name) {
        return getDeclaredFieldMapping(name);
    }

    public FieldMapping getDeclaredFieldMapping(String name) {
        return getFieldMapping(super.getDeclaredField(name));
    }

    /**
     * Add a new field to this type. This method also updates the
     * {@link FieldMetaData} object's owner property.
     */
    public void addDeclaredField(FieldMetaData field) {
        // Runs first so a stale _allFields cannot hide the new field. The argument must be a
        // FieldMapping; it is cached under its plain metadata before the delegate learns of the
        // field, so later lookups return this mapping instead of creating another.
        invalidateResolve();
        FieldMapping fm = (FieldMapping) field;
        fm.setOwner(this);
        _mappedMap.put(fm.getMetaData(), fm);
        super.addDeclaredField(fm.getMetaData());
    }

    public boolean removeDeclaredField(FieldMetaData field) {
        FieldMapping fm = (FieldMapping) field;
        // Null, or a field the delegate did not hold, returns false and leaves all state
        // untouched.
        if (fm == null || !super.removeDeclaredField(fm.getMetaData()))
            return false;
        invalidateResolve();
        _mappedMap.remove(fm.getMetaData());
        return true;
    }

    public boolean isResolved() {
        return _resolved;
    }

    /**
     * _allDFGFields and _joinFields are left as they are here; they are recomputed
     * only when resolve() runs again.
     */
    public void invalidateResolve() {
        _fields = null;
        _allFields = null;
        _pkFields = null;
        _resolved = false;
        _mappedFields = null;
    }

    public void resolve() {
        // The delegate is resolved first so its field, primary key and fetch group arrays exist
        // before they are mapped.
        if (!super.isResolved())
            super.resolve();
        if (_resolved) {
            
            return;
        }

        if (_repos == null)
            throw new FatalInternalException(_loc.get("no-repos",
                getDescribedType()));

        // resolve fields
        _resolved = true;
        // Set before the work below, so a nested resolve() call returns early and resolved-only
        // accessors reached during it do not throw.
        getPrimaryKeyFieldMappings();
        getDeclaredFieldMappings();

        // Mapped one by one through getFieldMapping, which uses _mappedMap and the superclass here
        // because _allFields is still null.
        _allDFGFields = getMappings(super.getDefaultFetchGroupFields());

        // A root class reuses its declared array as the full array; otherwise the delegate's full
        // field list is mapped.
        if (_superMapping != null) {
            _allFields = getMappings(super.getFields());
        } else {
            _allFields = _fields;
        }

        // record all mapped fields, excluding virtual ones
        List mapped = new ArrayList(_mappedMap.size());
        FieldMapping mapping;
        for (Iterator itr = _mappedMap.values().iterator(); itr.hasNext();) {
            mapping = (FieldMapping) itr.next();
            if (!(mapping instanceof VirtualFieldMapping))
                mapped.add(mapping);
        }
        _mappedFields = (FieldMapping[]) mapped.
            toArray(new FieldMapping[mapped.size()]);

        // record all join fields
        _joinFields = new HashMap();
        Column[] cols;
        for (int i = 0; i < _allFields.length; i++) {
            if (_allFields[i] instanceof JoinableMapping) {
                cols = _allFields[i].getColumns();
                for (int j = 0; j < cols.length; j++) {
                    // With datastore identity the key column has no field mapping, matching
                    // getJoinableMapping's null answer, so it is not indexed; if there are no
                    // primary key columns, every column is skipped.
                    if (getIdentityType() == ID_DATASTORE
                        && (getPrimaryKeyColumns().length == 0
                        || cols[j] == getPrimaryKeyColumns()[0]))
                            continue;

                    // When fields share a column, a later field replaces an earlier one unless the
                    // earlier is a primary key field. Example: pk field id and relation owner both
                    // on column ID keep id in either order, while two non-key fields leave the
                    // last one.
                    JoinableMapping existingJoin = (JoinableMapping)
	                        _joinFields.get(cols[j]);
                    //优先保留主键字段的join
                    if (existingJoin == null || 
                        !existingJoin.getFieldMapping().isPrimaryKey())
                        	_joinFields.put(cols[j], _allFields[i]);
                }
            }
        }

        // A sequence is needed for datastore identity, an explicit jdbc-sequence-factory
        // extension, or any declared sequence-assigned field; the loop stops at the first such
        // field.
        String seqPlugin = getSequenceFactory();
        boolean seqRequired = (getIdentityType() == ID_DATASTORE) 
            || seqPlugin != null;
        for (int i = 0;!seqRequired && i < _fields.length; i++)
            seqRequired = _fields[i].isSequenceAssigned();

        // create the sequence factory
        JDBCConfiguration conf = (JDBCConfiguration)
            _repos.getConfiguration();
        //处理继承情况，从根继承下来
        if (getNonVirtualPCSuperclassMapping() != null) {
            // Subclasses share the factory of their nearest non-virtual superclass, which must
            // already be resolved or getSequenceFactoryInstance throws UserException.
            _seqFactory = getNonVirtualPCSuperclassMapping().
                getSequenceFactoryInstance();
        } else if (seqRequired) {
            cols = getPrimaryKeyColumns();
            // An auto-increment first key column gets a SimpleSequenceFactory; otherwise the named
            // plugin is instantiated, falling back to the configuration's factory. With no primary
            // key columns the factory stays null.
            if (cols.length > 0 && cols[0].isAutoIncrement()) {
                _seqFactory = new SimpleSequenceFactory();
            } else if (cols.length > 0) {
                if (seqPlugin != null) {
                    SequenceFactoryValue val = new SequenceFactoryValue
                        ("jdbc-sequence-factory");
                    val.setString(seqPlugin);
                    _seqFactory = (SequenceFactory) val.instantiate
                        (SequenceFactory.class, conf);
                } else {
                    _seqFactory = conf.getSequenceFactoryInstance();
                }
            }
        }

        // Extension keys are validated only when the repository enables it, logging to the
        // kodo.MetaData channel.
        if (_repos.getValidateExtensionKeys())
            ExtensionsImpl.validateExtensionKeys(this,
                conf.getLog("kodo.MetaData"), false);

        // check to see if lock-group appears in multilayer hierarchy
        if (getVersionIndicator() == null
            || getVersionIndicator().getOwnerMapping() == this
            || !hasExtension("lock-groups"))
            return;

        // Climbs to the topmost non-virtual superclass mapping so the error can name it.
        ClassMapping leastDerivedBase = getNonVirtualPCSuperclassMapping();
        while (leastDerivedBase.getNonVirtualPCSuperclassMapping() != null)
            leastDerivedBase = leastDerivedBase.getNonVirtualPCSuperclassMapping();

        // Source locations of both metadata definitions are attached so the message shows where
        // each was declared.
        String metaDataLocations
            = SourceTrackers.getSourceLocationMessage(
            new ClassMetaData[]{this, leastDerivedBase});
        String msg;
        // The message differs for BaseClassMapping instances; the other form also reports this
        // class's mapping name.
        if (this instanceof BaseClassMapping) {
            msg = _loc.get("lock-groups-in-non-least-derived-base", 
                getDescribedType().getName(), leastDerivedBase,
                metaDataLocations);
        } else {
            msg = _loc.get("lock-groups-in-non-base", new String[]{
                getDescribedType().getName(),
                leastDerivedBase.getDescribedType().getName(),
                getClassMappingName(), metaDataLocations});
        }
        // resolve ends in this exception, but _resolved is already true, so a later call returns
        // early without repeating the check.
        throw new FatalUserException(msg, this);
    }

    /**
     * Throw an exception if this instance has not yet been resolved.
     */
    protected void assertResolved() {
        // Guards accessors whose arrays only resolve builds.
        if (!_resolved)
            throw new UserException(_loc.get("resolve-required", this));
    }

    /**
     * Return the mappings for the given field meta datas.
     */
    private FieldMapping[] getMappings(FieldMetaData[] fmds) {
        // Keeps the order and length of the input; a null entry maps to null.
        FieldMapping[] mappings = new FieldMapping[fmds.length];
        for (int i = 0; i < fmds.length; i++)
            mappings[i] = getFieldMapping(fmds[i]);
        return mappings;
    }

    /**
     * Given the metadata for a field, return its mapping. If the owner of
     * the given field is not the described type of this mapping, this method
     * will recurse into the super mapping.
     */
    public FieldMapping getFieldMapping(FieldMetaData fmd) {
        if (fmd == null)
            return null;
        // After resolve, the field's absolute index selects the mapping directly.
        if (_allFields != null)
            return _allFields[fmd.getIndex()];

        // Otherwise a mapping cached by addDeclaredField or an earlier lookup is reused.
        FieldMapping mapping = (FieldMapping) _mappedMap.get(fmd);
        if (mapping != null)
            return mapping;

        // if this mapping doesn't define the field definition, delegate to
        // the superclass mapping and create a virtual field mapping to
        // represent the inherited mapping
        if (fmd.getOwner() != getDelegate()) {
            // A non-virtual superclass mapping is shared as is; a virtual one is replaced by a
            // fresh mapping declared by the same owner mapping but created for this class.
            mapping = _superMapping.getFieldMapping(fmd);
            if (!(mapping instanceof VirtualFieldMapping))
                return mapping;

            mapping = getFieldMapping(fmd, mapping.getOwnerMapping());
        } else {
            // A relation's class is mapped first: through an inverse field it can map this field,
            // and that mapping is kept rather than a second one made.
            if (_repos != null && fmd.getTypeCode() == 15 && !fmd.isEmbedded())
                _repos.getMapping(fmd.getTypeMetaData(), false);
            mapping = (FieldMapping) _mappedMap.get(fmd);
            if (mapping == null)
                mapping = getFieldMapping(fmd, this);
        }

        // Caching here makes repeated lookups before resolve return the same instance.
        _mappedMap.put(fmd, mapping);
        return mapping;
    }

    /**
     * Return the field mapping for the given field meta data.
     */
    private FieldMapping getFieldMapping(FieldMetaData fmd, 
        ClassMapping decOwner) {
        // create a new mapping for the field
        FieldMapping mapping = createDefaultFieldMapping(fmd);
        // decOwner declares the field and this mapping is its non-virtual owner; a subclass
        // default gets both set here, while the repository receives both when it builds the
        // mapping.
        if (mapping != null) {
            mapping.setOwner(decOwner);
            mapping.setNonVirtualOwner(this);
        } else {
            // let the repos give us the correct implementation
            if (_repos == null)
                throw new UserException(_loc.get("no-repos", fmd));
            mapping = _repos.getFieldMapping(fmd, decOwner, this);
        }
        return mapping;
    }

    /**
     * Subclasses can override this to create a specific default
     * {@link FieldMapping} implementation.
     */
    protected FieldMapping createDefaultFieldMapping(FieldMetaData fmd) {
        // Returning null hands field mapping creation to the repository.
        return null;
    }
    
    /**
     * Subclasses supply schema mapping, row writes, class and version indicators, the table and
     * the primary key columns.
     */
    public abstract boolean map();

    public abstract void delete(KodoStateManager sm, RowManager rowMgr) throws SQLException;

    public abstract void update(KodoStateManager sm, RowManager rowMgr) throws SQLException;

    public abstract void insert(KodoStateManager sm, RowManager rowMgr) throws SQLException;

    public abstract void refSchemaComponents();

    /**
     * Drives getNonVirtualMappings, getNonVirtualPCSuperclassMapping and the sequence factory
     * inheritance in resolve.
     */
    public abstract boolean isVirtualMapping();

    public abstract Joins joinSuperclass(Joins joins, boolean forceOuter);
    
    /**
     * getObjectId calls this with true to decide whether this class or its superclass reads the
     * id.
     */
    public abstract boolean isPrimaryKeyObjectId(boolean poly);

    public abstract String getMappingType();

    /**
     * getJoinableMapping, getObjectId and resolve treat the first entry as the datastore identity
     * column.
     */
    public abstract Column[] getPrimaryKeyColumns();

    public abstract void setClassIndicator(ClassIndicator indicator);

    public abstract ClassIndicator getClassIndicator();

    public abstract void setVersionIndicator(VersionIndicator indicator);

    /**
     * Its owner mapping decides whether resolve runs the lock-groups check.
     */
    public abstract VersionIndicator getVersionIndicator();

    public abstract Table getTable();

    public abstract void toMappingInfo(MappingInfo info);
}
