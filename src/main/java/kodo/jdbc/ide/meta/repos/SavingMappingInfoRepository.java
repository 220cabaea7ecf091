/*
 * Keeps a second repository, _saved, holding clones of mappings in their last saved state, next to
 * the live mappings held by the superclass. Adding a mapping and removing one by any key update
 * both, so getSavedCopy can find the baseline that isDirty compares against and that rollback
 * copies back. save stores the baselines merged with the given infos through the mapping factory,
 * and refreshes baselines or makes temporary mappings permanent only after that store succeeds.
 * Listeners are told about adds and removes of ClassMappingInfo objects; removals by class,
 * mapping or name and clear send no events.
 */
package kodo.jdbc.ide.meta.repos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.MappingInfoUtils;
import kodo.jdbc.ide.meta.TempClassMappingInfo;
import kodo.jdbc.ide.meta.WorkbenchSupport;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.meta.MappingInfo;
import kodo.jdbc.meta.MappingInfoRepository;
import kodo.meta.JDOMetaDataRepository;

/**
 * A {@link MappingInfoRepository} which caches the last saved state of
 * all mappings, in order to support rollback.
 */
public class SavingMappingInfoRepository
    extends MappingInfoRepository {

    /**
     * Holds clones, not the live objects, so editing a live mapping leaves its baseline alone
     * until save or addMappingInfo puts in a new clone.
     */
    private final MappingInfoRepository _saved;
    private final WorkbenchSupport _workbench;
    /**
     * Rebuilt as a new array on each add or remove, and null while no listener is registered; the
     * notification loops test for null.
     */
    private Listener[] _listeners;

    public SavingMappingInfoRepository(WorkbenchSupport workbench,
        JDBCConfiguration conf) {
        super(conf);
        _workbench = workbench;
        _saved = new MappingInfoRepository(conf);
    }

    /**
     * Save the given mappings to the current mapping factory.
     */
    public void save(MappingFactory factory, JDOMetaDataRepository repos, 
        ClassMappingInfo[] infos) {
        try {
            // The merged repository starts from the saved baselines and then adds the given infos,
            // so mappings not passed in are stored in their last saved state.
            MappingInfoRepository toSave = new MappingInfoRepository
                (getConfiguration());
            toSave.addMappingInfos(_saved);
            for (int i = 0; i < infos.length; i++)
                toSave.addMappingInfo(infos[i]);
            factory.storeMappings(toSave, repos);
        } catch (Throwable t) {
            // Errors and exceptions propagate before the loop below runs, leaving the
            // saved copies unchanged.
            if (t instanceof Error)
                throw (Error) t;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            // Checked throwables are wrapped so save declares none, while Errors and runtime
            // exceptions are rethrown unchanged.
            throw new RuntimeException(t);
        }
        // A temporary info is marked permanent and given to this class's addMappingInfo, which
        // registers it live, clones it into _saved and notifies listeners. Any other info only has
        // its baseline replaced by a fresh clone.
        for (int i = 0; i < infos.length; i++) {
            if (infos[i] instanceof TempClassMappingInfo &&
                ((TempClassMappingInfo) infos[i]).isTemporary()) {
                ((TempClassMappingInfo) infos[i]).setPermanent();
                addMappingInfo(infos[i]);
            } else
                _saved.addMappingInfo((ClassMappingInfo) 
                    MappingInfoUtils.clone(infos[i]));
        }
    }

    /**
     * Rollback the changes to the given mapping.
     *
     * @return true
     */
    public boolean rollback(ClassMappingInfo info) {
        // Temporary mappings are returned unchanged.
        if (info instanceof TempClassMappingInfo &&
            ((TempClassMappingInfo) info).isTemporary())
            return true;

        ClassMappingInfo orig = getSavedCopy(info);

        // copy the saved state, including the indicators, back into the
        // mapping
        MappingInfoUtils.transfer(orig, info);

        // Each indicator is transferred on its own and the result of transfer is set back on info,
        // so the restored indicator is whatever object transfer returns.
        info.setVersionIndicator(MappingInfoUtils.transfer(orig
            .getVersionIndicator(), info.getVersionIndicator()));
        info.setClassIndicator(MappingInfoUtils.transfer(orig
            .getClassIndicator(), info.getClassIndicator()));
        return true;
    }

    /**
     * Return whether the mapping has been modified since the last time the 
     * mappings were saved.
     */
    public boolean isDirty(ClassMappingInfo info) {

        // compare the mapping and its indicators to the saved copy
        ClassMappingInfo orig = getSavedCopy(info);
        // Checks run in order: mapping, then version indicator, then class indicator. The first
        // difference returns true.
        if (!MappingInfoUtils.equals(info, orig))
            return true;

        if (!MappingInfoUtils.equals(info.getVersionIndicator(), orig
            .getVersionIndicator()))
            return true;

        if (!MappingInfoUtils.equals(info.getClassIndicator(), orig
            .getClassIndicator()))
            return true;

        return false;
    }

    public synchronized void addMappingInfo(ClassMappingInfo info) {
        super.addMappingInfo(info);
        // Each added info gets a fresh clone as its baseline, so a newly added mapping does not
        // report dirty until it is edited.
        _saved.addMappingInfo((ClassMappingInfo)
            MappingInfoUtils.clone(info));

        // A separate Event is built for each listener.
        for (int i = 0; _listeners != null && i < _listeners.length; i++)
            _listeners[i].mappingInfoAdded(new Event(this, Event.ADDED, info));
    }

    public synchronized boolean removeMappingInfo(ClassMappingInfo info) {
        boolean removed = super.removeMappingInfo(info);
        // The baseline is dropped with the same key so getSavedCopy cannot return state for a
        // removed mapping.
        _saved.removeMappingInfo(info);

        for (int i = 0; _listeners != null && i < _listeners.length; i++)
            _listeners[i].mappingInfoRemoved(new Event(this,
                Event.REMOVED, info));
        return removed;
    }

    public synchronized boolean removeMappingInfo(Class cls) {
        boolean removed = super.removeMappingInfo(cls);
        _saved.removeMappingInfo(cls);
        return removed;
    }

    public boolean removeMappingInfo(ClassMapping map) {
        boolean removed = super.removeMappingInfo(map);
        _saved.removeMappingInfo(map);
        return removed;
    }

    public boolean removeMappingInfo(String clsName) {
        boolean removed = super.removeMappingInfo(clsName);
        _saved.removeMappingInfo(clsName);
        return removed;
    }

    public void clear() {
        super.clear();
        _saved.clear();
    }

    /**
     * Return a copy of the given mappings in their last saved state.
     */
    private ClassMappingInfo getSavedCopy(ClassMappingInfo info) {
        Class cls = null;
        try {
            // The class is loaded through the workbench class loader with initialize set to false,
            // so its static initializers do not run. If loading fails, the baselines are searched
            // by class name; if no name matches, cls stays null and that null is passed to
            // getMappingInfo below.
            cls = Class.forName(info.getClassName(), false,
                _workbench.getClassLoader());
        } catch (ClassNotFoundException cnfe) {
            // a class the workbench can't load is found by its name
            ClassMappingInfo[] saved = _saved.getMappingInfos();
            for (int i = 0; i < saved.length; i++)
                if (saved[i].getClassName().equals(info.getClassName()))
                    return saved[i];
        }
        ClassMappingInfo orig = _saved.getMappingInfo(cls, false);
        return orig;
    }

    public void addMappingInfoListener(Listener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice per event.
        if (_listeners == null)
            _listeners = new Listener[0];
        ArrayList arr = new ArrayList(Arrays.asList(_listeners));
        arr.add(listener);
        _listeners = (Listener[]) arr.toArray(new Listener[arr.size()]);
    }

    public void removeMappingInfoListener(Listener listener) {
        if (_listeners == null)
            return;
        ArrayList arr = new ArrayList(Arrays.asList(_listeners));
        // ArrayList.remove drops only the first equal entry. When the last entry goes, the field
        // returns to null.
        arr.remove(listener);
        _listeners = (Listener[]) arr.toArray(new Listener[arr.size()]);
        if (_listeners.length == 0)
            _listeners = null;
    }

    //============================================================== 
    // Listener implementation
    //============================================================== 

    public static interface Listener
        extends EventListener {

        public void mappingInfoAdded(Event event);
        public void mappingInfoRemoved(Event event);
        public void mappingInfoChanged(Event event);
    }

    /**
     * Routes all three callbacks into mappingInfoEventOccured, which does nothing by default, so a
     * subclass can override that one method for every event or override a single callback.
     */
    public static class ListenerAdapter
        implements Listener {

        public void mappingInfoAdded(Event event) {
            mappingInfoEventOccured(event);
        }

        public void mappingInfoRemoved(Event event) {
            mappingInfoEventOccured(event);
        }

        public void mappingInfoChanged(Event event) {
            mappingInfoEventOccured(event);
        }

        public void mappingInfoEventOccured(Event event) {
        }
    }

    //============================================================== 
    // Event implementation
    //============================================================== 

    public static class Event
        extends EventObject {

        public static final int ADDED = 1;
        public static final int REMOVED = 2;
        public static final int CHANGED = 3;

        private final int _type;
        private final MappingInfo _info;

        /**
         * The repository becomes the EventObject source. The type is one of the constants above
         * and is returned by getType.
         */
        public Event(SavingMappingInfoRepository repos, int type, 
            MappingInfo info) {
            super(repos);
            _type = type;
            _info = info;
        }

        public int getType() {
            return _type;
        }

        public MappingInfo getMappingInfo() {
            return _info;
        }

        public String toString() {
            return super.toString() + "[type=" + _type + ";" +
                "info=" + _info + "]";
        }
    }
}
