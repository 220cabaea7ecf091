package kodo.jdbc.meta;

import java.util.Map;
import java.util.TreeMap;

import kodo.jdbc.conf.JDBCConfiguration;

import serp.util.Localizer;

/**
 * Holds the mapping data of classes, by class name.
 */
public class MappingInfoRepository {

    private static final Localizer _loc = Localizer.forPackage
        (MappingInfoRepository.class);

    private final JDBCConfiguration _conf;
    /**
     * Keyed by fully qualified class name and kept sorted. Access to it is synchronized on this
     * repository.
     */
    private final Map _infos = new TreeMap();

    public MappingInfoRepository(JDBCConfiguration conf) {
        _conf = conf;
    }

    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    /**
     * The mapping data of the given class; null if there is none, unless
     * <code>mustExist</code>.
     */
    public synchronized ClassMappingInfo getMappingInfo(Class cls,
        boolean mustExist) {
        // A null class gives null, or the exception when mustExist is set.
        ClassMappingInfo info = (cls == null) ? null
            : (ClassMappingInfo) _infos.get(cls.getName());
        if (info == null && mustExist)
            throw new MappingInfoNotFoundException(_loc.get("no-info", cls),
                cls);
        return info;
    }

    public synchronized ClassMappingInfo[] getMappingInfos() {
        return (ClassMappingInfo[]) _infos.values().toArray
            (new ClassMappingInfo[_infos.size()]);
    }

    /**
     * Add the data, replacing any for the same class; null is ignored.
     */
    public synchronized void addMappingInfo(ClassMappingInfo info) {
        if (info != null)
            _infos.put(info.getClassName(), info);
    }

    public void addMappingInfos(MappingInfoRepository repos) {
        // Copies from a snapshot of the other repository. Data for a class already held here is
        // replaced.
        ClassMappingInfo[] infos = repos.getMappingInfos();
        for (int i = 0; i < infos.length; i++)
            addMappingInfo(infos[i]);
    }

    public synchronized boolean removeMappingInfo(ClassMappingInfo info) {
        // Removes only when the stored data is this very instance, so a stale instance cannot
        // remove newer data for the same class.
        return info != null && _infos.get(info.getClassName()) == info
            && _infos.remove(info.getClassName()) != null;
    }

    public synchronized boolean removeMappingInfo(Class cls) {
        return cls != null && _infos.remove(cls.getName()) != null;
    }

    public synchronized boolean removeMappingInfo(ClassMapping mapping) {
        // Uses the described type's name, the same key the class-based lookup uses.
        return mapping != null && _infos.remove(mapping.getDescribedType().
            getName()) != null;
    }

    public synchronized boolean removeMappingInfo(String clsName) {
        // A null name throws from the TreeMap.
        return _infos.remove(clsName) != null;
    }

    public synchronized void clear() {
        _infos.clear();
    }
}
