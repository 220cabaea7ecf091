package kodo.jdbc.meta;

import com.belridex.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.SchemaGroup;
import kodo.meta.ClassMetaData;
import kodo.meta.DelegatingJDOMetaDataRepository;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;

import serp.util.Localizer;

/**
 * Repository of the mappings of persistent classes: the metadata of its
 * delegate, mapped to the schema group through the mapping data read by
 * the configured {@link MappingFactory}. The {@link MappingTool} has it
 * map classes without (valid) mapping data by default and adapt the
 * schema group to the data.
 */
public class MappingRepository
    extends DelegatingJDOMetaDataRepository {

    private static final Localizer _loc = Localizer.forPackage
        (MappingRepository.class);

    private final JDBCConfiguration _conf;
    private final Map _mappings = new HashMap();
    private MappingInfoRepository _infos = null;
    private SchemaGroup _schema = null;

    /**
     * Whether to map by default where mapping data is missing or does not
     * fit, adapting the schema group to the data; set by the mapping tool.
     */
    boolean _adapt = false;

    public MappingRepository(JDBCConfiguration conf) {
        this(conf, new JDOMetaDataRepositoryImpl(conf));
    }

    public MappingRepository(JDBCConfiguration conf,
        JDOMetaDataRepository delegate) {
        super(delegate);
        _conf = conf;
    }

    public Log getLog() {
        return _conf.getLog("kodo.MetaData");
    }

    /**
     * The schema the mappings use; read through the configured schema
     * factory unless set.
     */
    public synchronized SchemaGroup getSchemaGroup() {
        if (_schema == null)
            _schema = _conf.getSchemaFactoryInstance().readSchema();
        return _schema;
    }

    public synchronized void setSchemaGroup(SchemaGroup schema) {
        _schema = schema;
    }

    public synchronized MappingInfoRepository getMappingInfoRepository() {
        if (_infos == null)
            _infos = new MappingInfoRepository(_conf);
        return _infos;
    }

    public synchronized void setMappingInfoRepository
        (MappingInfoRepository infos) {
        _infos = infos;
    }

    /**
     * The mapping data of the given class, read through the mapping
     * factory if not yet known; null if there is none.
     */
    public ClassMappingInfo getMappingInfo(ClassMetaData meta) {
        MappingInfoRepository infos = getMappingInfoRepository();
        Class cls = meta.getDescribedType();
        ClassMappingInfo info = infos.getMappingInfo(cls, false);
        if (info == null) {
            // The factory is expected to add the data to the given repository; if it adds none,
            // null is returned.
            _conf.getMappingFactoryInstance().readMapping(meta, infos);
            info = infos.getMappingInfo(cls, false);
        }
        return info;
    }

    public ClassMetaData getMetaData(Class cls, ClassLoader loader,
        boolean mustExist) {
        return getMapping(cls, loader, mustExist);
    }

    public ClassMapping getMapping(Class cls, ClassLoader loader,
        boolean mustExist) {
        return getMapping(getDelegate().getMetaData(cls, loader, mustExist),
            mustExist);
    }

    public ClassMetaData getMetaData(Object oid, ClassLoader loader,
        boolean mustExist) {
        return getMapping(getDelegate().getMetaData(oid, loader, mustExist),
            mustExist);
    }

    /**
     * The mappings of the metadata of the delegate that can be mapped.
     */
    public ClassMetaData[] getMetaDatas() {
        return toMappings(getDelegate().getMetaDatas());
    }

    public ClassMetaData[] getMetaDatas(Class cls, boolean subs,
        ClassLoader loader, boolean mustExist) {
        return toMappings(getDelegate().getMetaDatas(cls, subs, loader,
            mustExist));
    }

    private ClassMapping[] toMappings(ClassMetaData[] metas) {
        List mappings = new ArrayList(metas.length);
        for (int i = 0; i < metas.length; i++) {
            // Classes that cannot be mapped are left out, since mustExist is false.
            ClassMapping mapping = getMapping(metas[i], false);
            if (mapping != null)
                mappings.add(mapping);
        }
        return (ClassMapping[]) mappings.toArray
            (new ClassMapping[mappings.size()]);
    }

    /**
     * The mapping of the type of the given embedded field.
     */
    public ClassMetaData getEmbeddedMetaData(ClassMetaData owner, int idx) {
        // Throws if the owner cannot be mapped. Without a type mapping, the delegate's embedded
        // metadata is used.
        ClassMapping embed = getMapping(owner, true).getFieldMapping(idx).
            getTypeMapping();
        return (embed == null) ? super.getEmbeddedMetaData(owner, idx)
            : embed;
    }

    public void addMetaData(ClassMetaData meta) {
        // The mapping is cached here; the delegate only ever gets the plain metadata.
        if (meta instanceof ClassMapping) {
            meta.setRepository(this);
            synchronized (this) {
                _mappings.put(meta.getDescribedType(), meta);
            }
            meta = ((ClassMapping) meta).getMetaData();
        }
        getDelegate().addMetaData(meta);
    }

    public boolean removeMetaData(ClassMetaData meta) {
        removeFromCache(meta.getDescribedType());
        if (meta instanceof ClassMapping)
            meta = ((ClassMapping) meta).getMetaData();
        return getDelegate().removeMetaData(meta);
    }

    public boolean removeMetaData(Class cls) {
        removeFromCache(cls);
        return getDelegate().removeMetaData(cls);
    }

    public void clear() {
        synchronized (this) {
            _mappings.clear();
        }
        super.clear();
    }

    /**
     * The mappings made so far.
     */
    public synchronized ClassMapping[] getMappings() {
        return (ClassMapping[]) _mappings.values().toArray
            (new ClassMapping[_mappings.size()]);
    }

    /**
     * Forget the mapping of the given class, so that it is made again
     * when next asked for.
     */
    public synchronized boolean removeFromCache(Class cls) {
        return _mappings.remove(cls) != null;
    }

    /**
     * The mapping of the given class metadata, made from its mapping data
     * (or by default for the mapping tool); null if there is no mapping
     * data, unless <code>mustExist</code>.
     */
    public synchronized ClassMapping getMapping(ClassMetaData meta,
        boolean mustExist) {
        if (meta == null)
            return null;
        // A mapping of this repository is returned as it is. A mapping of another repository is
        // unwrapped below and mapped again here.
        if (meta instanceof ClassMapping
            && ((ClassMapping) meta).getMappingRepository() == this)
            return (ClassMapping) meta;
        Class cls = meta.getDescribedType();
        ClassMapping mapping = (ClassMapping) _mappings.get(cls);
        if (mapping != null)
            return mapping;
        if (meta instanceof ClassMapping)
            meta = ((ClassMapping) meta).getMetaData();
        // Outside the mapping tool, the SynchronizeMappings setting may map the class here. The
        // tool maps with _adapt set, so its own nested call to this method does not synchronize
        // again. The lock is reentrant, so the nested call on the same thread does not block.
        if (!_adapt && synchronize(cls))
            return (ClassMapping) _mappings.get(cls);

        ClassMapping sup = null;
        // The superclass is mapped first. If it cannot be mapped (null when not mustExist), the
        // subclass is not mapped either.
        if (meta.getPCSuperclassMetaData() != null) {
            sup = getMapping(meta.getPCSuperclassMetaData(), mustExist);
            if (sup == null)
                return null;
        }
        ClassMappingInfo info = getMappingInfo(meta);
        if (info != null) {
            try {
                return fromMappingInfo(meta, sup, info);
            } catch (MappingInfoNotFoundException mnfe) {
                // When adapting, mapping data that does not fit is logged and the class is mapped
                // by default below. Otherwise the failure reaches the caller.
                if (!_adapt)
                    throw mnfe;
                getLog().warn(_loc.get("bad-info", cls, mnfe.getMessage()));
            }
        } else if (!_adapt) {
            // With no mapping data and no adapting, a missing mapping is null or an error,
            // depending on mustExist.
            if (!mustExist)
                return null;
            throw new MappingInfoNotFoundException(_loc.get("no-info", cls),
                cls);
        }
        return map(meta, sup);
    }

    /**
     * Map the class and add its schema to the database with the mapping
     * tool action of the SynchronizeMappings setting, if any; true if the
     * class is mapped.
     */
    private boolean synchronize(Class cls) {
        String action = _conf.getSynchronizeMappings();
        if (action == null || action.length() == 0 || "false".equals(action))
            return false;
        MappingTool tool = new MappingTool(_conf);
        tool.setRepository(this);
        tool.setSchemaGroup(getSchemaGroup());
        if (MappingTool.ACTION_BUILD_SCHEMA.equals(action))
            tool.buildSchema(cls);
        else if (MappingTool.ACTION_ADD.equals(action))
            tool.add(cls);
        else
            tool.refresh(cls);
        tool.record();
        return _mappings.containsKey(cls);
    }

    /**
     * Make the mapping from the given mapping data.
     */
    private ClassMapping fromMappingInfo(ClassMetaData meta,
        ClassMapping sup, ClassMappingInfo info) {
        ClassMapping mapping = newMapping(info.getMappingType(), meta, sup);
        mapping.setMappingInfo(info);
        try {
            mapping.fromMappingInfo(info, _adapt);
            MappingInfo ind = info.getVersionIndicator();
            if (ind != null && !"none".equals(ind.getMappingType())) {
                VersionIndicator vers = VersionIndicator.newInstance
                    (ind.getMappingType());
                vers.setOwnerMapping(mapping);
                vers.fromMappingInfo(ind, _adapt);
                mapping.setVersionIndicator(vers);
            }
            ind = info.getClassIndicator();
            if (ind != null && !"none".equals(ind.getMappingType())) {
                ClassIndicator cls = ClassIndicator.newInstance
                    (ind.getMappingType());
                cls.setOwnerMapping(mapping);
                cls.fromMappingInfo(ind, _adapt);
                mapping.setClassIndicator(cls);
            }
            mapping.resolve();
            return mapping;
        } catch (RuntimeException re) {
            // Drops the mapping registered by newMapping, so the next request tries again.
            removeFromCache(meta.getDescribedType());
            throw re;
        }
    }

    /**
     * Map the class by default: with the mapping type named in its
     * metadata, else the first default type that applies (for subclasses,
     * the configured subclass mapping first). Base mappings get the
     * configured indicators.
     */
    private ClassMapping map(ClassMetaData meta, ClassMapping sup) {
        List types = new ArrayList();
        String name = meta.getStringExtension("jdbc-class-map-name");
        if (name != null)
            types.add(name);
        else {
            if (sup != null)
                types.add(defaultName(_conf.getSubclassMapping(),
                    FlatClassMapping.TYPE));
            ClassMapping[] defs = Mappings.getClassMappingDefaults();
            for (int i = 0; i < defs.length; i++)
                types.add(defs[i].getMappingType());
        }

        ClassMapping mapping = null;
        try {
            // Types are tried in order until one maps. A failed attempt is unregistered before the
            // next type is made.
            for (int i = 0; mapping == null && i < types.size(); i++) {
                mapping = newMapping((String) types.get(i), meta, sup);
                if (!mapping.map()) {
                    removeFromCache(meta.getDescribedType());
                    mapping = null;
                }
            }
            if (mapping == null)
                throw new MappingInfoNotFoundException(_loc.get("no-map",
                    meta.getDescribedType()), meta.getDescribedType());

            // Only base mappings (not virtual, and no non-virtual superclass) get indicators;
            // subclasses use those of their base.
            if (!mapping.isVirtualMapping()
                && mapping.getNonVirtualPCSuperclassMapping() == null) {
                VersionIndicator vers = VersionIndicator.newInstance
                    (defaultName(indicatorName(meta, "jdbc-version-ind-name",
                    _conf.getVersionIndicator()),
                    NumberVersionIndicator.TYPE));
                // The name is null when "none" is configured, so there may be no indicator.
                if (vers != null) {
                    vers.setOwnerMapping(mapping);
                    if (vers.map())
                        mapping.setVersionIndicator(vers);
                }
                ClassIndicator cls = ClassIndicator.newInstance
                    (defaultName(indicatorName(meta, "jdbc-class-ind-name",
                    _conf.getClassIndicator()),
                    InClassNameClassIndicator.TYPE));
                if (cls != null) {
                    cls.setOwnerMapping(mapping);
                    if (cls.map())
                        mapping.setClassIndicator(cls);
                }
            }
            mapping.resolve();
            return mapping;
        } catch (RuntimeException re) {
            removeFromCache(meta.getDescribedType());
            throw re;
        }
    }

    private static String indicatorName(ClassMetaData meta, String ext,
        String conf) {
        String name = meta.getStringExtension(ext);
        return (name == null) ? conf : name;
    }

    /**
     * The given name, the default for null, or null for "none".
     */
    private static String defaultName(String name, String def) {
        if (name == null || name.length() == 0)
            return def;
        return ("none".equals(name)) ? null : name;
    }

    private ClassMapping newMapping(String type, ClassMetaData meta,
        ClassMapping sup) {
        ClassMapping mapping = Mappings.newClassMappingInstance(type, meta);
        if (mapping == null)
            throw new MappingInfoNotFoundException(_loc.get("no-map",
                meta.getDescribedType()), meta.getDescribedType());
        mapping.setRepository(this);
        mapping.setPCSuperclassMapping(sup);
        // The mapping is registered before it is filled and resolved. Callers must remove it again
        // on failure, or later calls would return a half-made mapping. This is only called from
        // getMapping, under its lock.
        _mappings.put(meta.getDescribedType(), mapping);
        return mapping;
    }

    /**
     * The mapping of the given field of the given declaring and mapping
     * classes, from the field data of the mapping class (or by default).
     */
    public FieldMapping getFieldMapping(FieldMetaData fmd,
        ClassMapping decOwner, ClassMapping owner) {
        // An embedded owner keeps its field data in its embedded info, not in its class mapping
        // data.
        MappingInfo info = (owner instanceof EmbeddedClassMapping)
            ? ((EmbeddedClassMapping) owner).getEmbeddedInfo()
            : owner.getMappingInfo();
        FieldMappingInfo field = (info == null) ? null
            : info.getField(fmd.getName());
        if (field != null) {
            FieldMapping fm = newFieldMapping(field.getMappingType(), fmd,
                decOwner, owner);
            try {
                fm.fromMappingInfo(field, _adapt);
                return fm;
            } catch (MappingInfoNotFoundException mnfe) {
                if (!_adapt)
                    throw mnfe;
                getLog().warn(_loc.get("bad-info", fmd.getFullName(),
                    mnfe.getMessage()));
            }
        } else if (info != null && !_adapt)
            throw new MappingInfoNotFoundException(_loc.get("no-field-info",
                fmd.getFullName()), fmd);

        String name = fmd.getStringExtension(FieldMapping.FIELD_MAP);
        List types = Mappings.getFieldMappingDefaults();
        // With a field mapping name, i starts at -1 and only that type is tried (see the break).
        // Otherwise the defaults are tried in order from index 0.
        for (int i = (name == null) ? 0 : -1; i < types.size(); i++) {
            FieldMapping fm = newFieldMapping((i == -1) ? name
                : ((FieldMapping) types.get(i)).getMappingType(), fmd,
                decOwner, owner);
            if (fm.map())
                return fm;
            if (i == -1)
                break;
        }
        throw new MappingInfoNotFoundException(_loc.get("no-field-map",
            fmd.getFullName()), fmd);
    }

    private static FieldMapping newFieldMapping(String type,
        FieldMetaData fmd, ClassMapping decOwner, ClassMapping owner) {
        FieldMapping fm = Mappings.newFieldMappingInstance(type, fmd);
        if (fm == null)
            throw new MappingInfoNotFoundException(_loc.get("no-field-map",
                fmd.getFullName()), fmd);
        fm.setOwner(decOwner);
        fm.setNonVirtualOwner(owner);
        return fm;
    }

    /**
     * The mapping data of the given mapping, its indicators and the fields
     * it maps.
     */
    static ClassMappingInfo toMappingInfo(ClassMapping mapping) {
        return toMappingInfo(mapping, mapping.getFieldMappings());
    }

    /**
     * The mapping data of the given mapping, its indicators and those of
     * the given fields it maps.
     */
    static ClassMappingInfo toMappingInfo(ClassMapping mapping,
        FieldMapping[] fields) {
        ClassMappingInfo info = new ClassMappingInfo(mapping.
            getDescribedType().getName());
        info.setMappingType(mapping.getMappingType());
        mapping.toMappingInfo(info);
        Indicator ind = mapping.getVersionIndicator();
        // Only indicators this mapping owns are written, so subclass data does not repeat those it
        // inherits.
        if (ind != null && ind.getOwnerMapping() == mapping)
            info.setVersionIndicator(toMappingInfo(ind));
        ind = mapping.getClassIndicator();
        if (ind != null && ind.getOwnerMapping() == mapping)
            info.setClassIndicator(toMappingInfo(ind));

        for (int i = 0; i < fields.length; i++) {
            // Only fields this mapping maps as non-virtual owner are written; the rest belong to
            // other mappings' data.
            if (fields[i].getNonVirtualOwner() != mapping)
                continue;
            FieldMappingInfo field = new FieldMappingInfo(fields[i].
                getName());
            field.setMappingType(fields[i].getMappingType());
            fields[i].toMappingInfo(field);
            info.addField(field);
        }
        return info;
    }

    private static MappingInfo toMappingInfo(Indicator ind) {
        MappingInfo info = new MappingInfo();
        info.setMappingType(ind.getMappingType());
        ind.toMappingInfo(info);
        return info;
    }
}
