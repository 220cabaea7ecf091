package kodo.runtime;

import org.apache.commons.collections.map.IdentityMap;
import org.apache.commons.lang.ObjectUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.util.ApplicationIds;
import kodo.util.Exceptions;
import kodo.util.FatalInternalException;
import kodo.util.FatalUserException;
import kodo.util.ObjectNotFoundException;
import kodo.util.OptimisticVerificationException;
import kodo.util.ProxyManager;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Provides detached object re-attachment services.
 *
 */
class AttachManager extends FieldManager {

    private static final Localizer _loc = Localizer.forPackage
        (AttachManager.class);

    private final PersistenceManagerImpl _pm;
    private final ProxyManager _proxy;
    private final IdentityMap _attached = new IdentityMap();

    // storage for non-object field values
    private long _long = 0;
    private double _double = 0;
    private Object _object = null;

    public AttachManager(PersistenceManagerImpl pm) {
        _pm = pm;
        _proxy = pm.getConfiguration().getProxyManagerInstance();
    }

    /**
     * Attach the given object, returning the persistent instance.
     */
    public Object attach(Object pc) {
        if (pc == null)
            return null;
        Collection ret = attachAll(Collections.singleton(pc));
        if (ret == null || ret.size() == 0)
            return null;
        return ret.iterator().next();
    }

    /**
     * Attach the given objects, returning the persistent instances.
     */
    public Collection attachAll(Collection instances) {
        if (instances == null || instances.isEmpty())
            return null;
        boolean traverseGroups = _pm.getAttachFetchFields();
        preloadInstances(instances, traverseGroups);

        Collection attached = new ArrayList(instances.size());
        LinkedList exceps = null;
        List failed = null;
        boolean opt = true;
        try {
            // The first failing instance ends the loop, so exceps holds at most one exception here
            // and the rest of the collection is not attached.
            for (Iterator itr = instances.iterator(); itr.hasNext();)
                attached.add(attach((PersistenceCapable) itr.next(), null, null,
                        null));
        } catch (JDOException jdoe) {
            // any non-optimistic failure means the failures are not all
            // optimistic failures
            if (opt && !(jdoe instanceof JDOOptimisticVerificationException))
                opt = false;
            if (exceps == null)
                exceps = new LinkedList();
            exceps.add(jdoe);
            if (opt && jdoe.getFailedObject() != null) {
                if (failed == null)
                    failed = new LinkedList();
                failed.add(jdoe.getFailedObject());
            }
        } finally {
            // Post-attach callbacks run even when attaching fails, for every instance attached so
            // far. The identity map is then cleared so nothing stays cached for the next attach
            // call.
            invokePostAttach();
            _attached.clear();
        }

        // if attach failed, figure out what to do
        if (exceps != null) {
            // A single failure is rethrown as it is, not wrapped.
            if (exceps.size() == 1)
                throw (JDOException) exceps.getFirst();

            Throwable[] t = (Throwable[]) exceps.toArray
                (new Throwable[exceps.size()]);
            // Failed objects are reported only when every failure was optimistic; otherwise the
            // nested exceptions go into a fatal user exception.
            if (opt && failed != null)
                throw new OptimisticVerificationException(failed, t);
            if (opt)
                throw new OptimisticVerificationException(t);
            throw new FatalUserException(_loc.get("nested-exceps"), t);
        }

        return attached;
    }

    /**
     * Find the objects for the given oids. When more than one uncached oid
     * belongs to the same class, the instances of that class are first
     * loaded in batches through a query, so that the following lookup can
     * be served from the cache.
     *
     * @param pm an open persistence manager
     * @param oids the oids to find
     * @param validate whether to perform validation for non-existence
     * @return the objects for the given oids
     * @see PersistenceManager#getObjectsById(Object[],boolean)
     */
    public static Object[] findObjects(KodoPersistenceManager pm,
        Object[] oids, boolean validate) {
        final int FIND_BATCH_SIZE = 100;

        // With zero or one oid there is nothing to group by class, so the plain lookup is used
        // directly.
        if (oids == null || oids.length <= 1)
            return pm.getObjectsById(oids, validate);

        JDOMetaDataRepository repos = pm
            .getConfiguration().getMetaDataRepository();
        StoreManager store = pm.getStoreManager(false);
        ClassLoader loader = pm.getClassLoader();

        // create set of objects we want shortcutted
        Set instances = new HashSet();

        // if some of the oids are coming from the same class,
        // do a more efficient runtime query
        Class candidate;
        Collection candidateOids;
        Map classOidMap = new HashMap();
        int maxOidCount = 0;
        for (int i = 0; i < oids.length; i++) {
            // Only oids missing from the cache are grouped; cached ones need no database round
            // trip.
            if (pm.getCachedObjectById(oids[i]) == null) {
                candidate = store.getPersistenceCapableClass(oids[i]);
                // When the store cannot name the class from the oid, the metadata repository is
                // asked instead; an oid whose class is still unknown is left out of batching and
                // found by the final lookup.
                if (candidate == null) {
                    ClassMetaData meta = repos.getMetaData(oids[i], loader,
                        true);
                    if (meta != null)
                        candidate = meta.getDescribedType();
                }
                if (candidate != null) {
                    candidateOids = (Collection) classOidMap.get(candidate);
                    if (candidateOids == null) {
                        candidateOids = new HashSet();
                        classOidMap.put(candidate, candidateOids);
                    }
                    candidateOids.add(oids[i]);
                    maxOidCount = Math.max(maxOidCount, candidateOids.size());
                }
            }
        }
        // check if any of the classes had more than one oid for it; if not
        // then just find the objects individually
        if (maxOidCount <= 1)
            return pm.getObjectsById(oids, validate);

        // iterate through candidate classes, as well as the related
        // oids, and do a query
        for (Iterator i = classOidMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            candidate = (Class) entry.getKey();
            candidateOids = (Collection) entry.getValue();

            Query q = ((PersistenceManager) pm).newQuery(candidate,
                "ids.contains(JDOHelper.getObjectId(this))");
            q.declareParameters("java.util.Collection ids");

            // partition the oids into batches of at most FIND_BATCH_SIZE
            Collection subOidsSet = new HashSet();
            // Oids are removed from the class's set as they are taken, so the loop ends once every
            // oid has been placed in some batch. Example: 250 uncached oids of one class give
            // queries of 100, 100 and 50.
            while (candidateOids.size() > 0) {
                subOidsSet.clear();
                Object oid;
                for (Iterator j = candidateOids.iterator();
                    j.hasNext() && subOidsSet.size() < FIND_BATCH_SIZE;) {
                    oid = j.next();
                    j.remove();

                    // don't bother getting the object from the database
                    // if it's already in the cache
                    if (pm.getCachedObjectById(oid) != null)
                        continue;
                    subOidsSet.add(oid);
                }
                // pass the subset of oids to the query
                instances.addAll((Collection) q.execute(subOidsSet));
            }
        }

        // The query results are gathered only so the instances stay referenced; the answer always
        // comes from getObjectsById, which now finds the batched objects in the cache and keeps
        // the order of the given oids.
        Object[] obs = pm.getObjectsById(oids, validate);
        return obs;
    }

    /**
     * Initiate loading the received instances into the object cache
     * in a deep manner.
     */
    private void preloadInstances(Collection instances,
        boolean traverseGroups) {
        String[] originalFields = null;
        // The graph walk and the extra fetch fields apply only when attach-fetch is on and the
        // license check passes; otherwise only the top-level ids are preloaded.
        if (traverseGroups && _pm.getConfiguration().getLicense()
            .hasCapabilities(32832)) {
            // find all instances in the object graph
            Set obs = new HashSet();
            Set fieldNames = new HashSet();
            getObjectsInGraph(_pm, instances, obs, fieldNames);

            // add all the fields traversed to the fetch configuration so the
            // fetch group knows which fields to load
            originalFields = _pm.getFetchConfiguration().getFields();
            _pm.getFetchConfiguration().addFields(fieldNames);
        }

        // load all the referenced ids into the object cache, if possible
        try {
            // Preloading is best effort: instances that no longer exist are found and reported one
            // by one during attach.
            findObjects(_pm, getDetachedIds(instances), false);
        } catch (JDOException onfe) {
            // ignored; objects that no longer exist are dealt with
            // when they are attached
        }

        // reset the original fields of the fetch configuration
        if (originalFields != null) {
            _pm.getFetchConfiguration().clearFields();
            _pm.getFetchConfiguration().addFields(originalFields);
        }
    }

    /**
     * Return the set of detached oids of the given pcs.
     */
    private Object[] getDetachedIds(Collection pcs) {
        // A set is used so two detached copies with equal ids are looked up only once.
        Set ids = new HashSet(pcs.size());
        for (Iterator i = pcs.iterator(); i.hasNext();) {
            Object id = getDetachedObjectId((PersistenceCapable) i.next());
            if (id != null)
                ids.add(id);
        }
        return ids.toArray();
    }

    /**
     * Return the object id of the given object, or null if a new
     * instance.
     */
    private Object getDetachedObjectId(PersistenceCapable pc) {
        if (pc == null)
            return null;
        ClassMetaData meta = _pm.getConfiguration().getMetaDataRepository()
            .getMetaData(pc.getClass(), _pm.getClassLoader(), true);
        // With identity type 1 the id is rebuilt from the string kept in the detached state, and a
        // missing string marks a new instance. With type 2 the id is built from the instance's own
        // key fields. Any other identity type is not supported.
        switch (meta.getIdentityType()) {
            case ClassMetaData.ID_DATASTORE: {
                String idstr = KodoHelper.getDetachedObjectId(pc);
                if (idstr == null)
                    return null;
                return _pm.newObjectIdInstance(pc.getClass(), idstr);
            }
            case ClassMetaData.ID_APPLICATION:
                return ApplicationIds.create(pc);
            default:
                throw new UnsupportedOptionException();
        }
    }

    /**
     * Return whether the given field is embedded.
     */
    private static boolean isEmbedded(FieldMetaData fmd) {
        // A field counts as embedded only if it is marked embedded and declared with type code 15.
        return fmd != null && fmd.isEmbedded()
            && fmd.getDeclaredTypeCode() == 15;
    }

    /**
     * Return whether the element or key of the given field is a pc type.
     */
    private static boolean isFCOElement(FieldMetaData fmd, boolean key) {
        // Codes 15 and 27 are the type codes this class handles as persistent references, as the
        // pc case in attachField shows.
        if (key)
            return fmd.getDeclaredKeyTypeCode() == 15
                || fmd.getDeclaredKeyTypeCode() == 27;
        return fmd.getDeclaredElementTypeCode() == 15
            || fmd.getDeclaredElementTypeCode() == 27;
    }

    /**
     * Attach a pc. An embedded pc gets a new embedded instance if its
     * state is null, the existing instance is null, or the existing
     * instance is not associated to a state manager.
     */
    private PersistenceCapable attach(PersistenceCapable pc,
        PersistenceCapable into, KodoStateManager owner,
        FieldMetaData ownerField) {
        if (pc == null)
            return null;

        // check for cached instance
        PersistenceCapable attached = (PersistenceCapable) _attached.get(pc);
        if (attached != null)
            return attached;

        // get the state for the pc
        Object[] state = (Object[]) KodoHelper.getDetachedState(pc);

        // convert the null or embedded instance; if state is null, this is
        // a new embedded instance
        boolean embedded = isEmbedded(ownerField);
        // For an embedded field, a fresh embedded instance is made owned by the owner field
        // whenever there is no detached state, no target, or a target with no state manager; an
        // existing managed target is reused.
        if (embedded && (state == null || into == null
            || _pm.getStateManager(into) == null)) {
            if (into == null)
                into = pc.jdoNewInstance(null);
            into = _pm.makeEmbedded(into, null, owner,
                ownerField.getIndex()).getPersistenceCapable();
        } else if (state == null)
            // uncommited new persistent instance
            into = makePersistent(pc);
        else if (!embedded && into == null) {
            // see if we can get the instance from the db
            Object id = getDetachedObjectId(pc);
            if (id != null) {
                try {
                    into = (PersistenceCapable) _pm.getObjectById(id, false);
                } catch (ObjectNotFoundException onfe) {
                }
            }

            // no such record for this instance; check if we want to
            // persist it, or throw an optimistic exception
            if (into == null) {
                // Detached state index 2 holds a flag for instances that were new when detached;
                // only those may be persisted again when the row is gone. Any other missing
                // instance means it was deleted, which is an optimistic failure.
                boolean isNew = state.length >= 3 && state[2] == Boolean.TRUE;
                if (!isNew)
                    throw new OptimisticVerificationException(_loc
                        .get("attach-deleted", pc.getClass(), id), id);
                into = makePersistent(pc);
                // Clearing the state makes the new instance copy every field and skip the version
                // check.
                state = null;
            }
        }

        // The mapping is recorded before the fields are copied, so a reference back to pc found
        // while copying resolves to this target instead of recursing again.
        assertNotManaged(pc);
        _attached.put(pc, into);

        // invoke the pre-attach callback if applicable
        if (pc instanceof PreAttachCallback)
            ((PreAttachCallback) pc).jdoPreAttach();

        // get the state manager and metadata for the instance
        StateManagerImpl sm = (StateManagerImpl) _pm.getStateManager(into);
        if (sm == null)
            throw new ObjectNotFoundException(into);
        ClassMetaData meta = sm.getMetaData();
        FieldMetaData[] fmds = meta.getFields();

        // copy over the field values
        pc.jdoReplaceStateManager(sm);
        // Detached state index 1 is the bitset of fields that were loaded when the instance was
        // detached; only those are copied. A null bitset copies all fields.
        BitSet fields = (state == null) ? null : (BitSet) state[1];
        try {
            for (int i = 0; i < fmds.length; i++)
                if (fields == null || fields.get(i))
                    attachField(pc, sm, fmds[i]);
        } finally {
            pc.jdoReplaceStateManager(null);
        }

        // check for optimistic error
        if (state != null && !embedded) {
            StoreManager store = _pm.getStoreManager(false);
            Object version = state[0];

            // load any detached fields that aren't loaded yet before
            // the version check
            if (fields != null && !fields.equals(sm.getLoaded())) {
                BitSet toLoad = (BitSet) fields.clone();
                toLoad.andNot(sm.getLoaded());
                if (toLoad.length() > 0)
                    sm.loadFields(toLoad, null, 0, null, false);
            }

            // Result 1 takes the detached version; results 2 and 4 also take it and then raise an
            // optimistic failure for the target; any other result leaves the version alone.
            // Embedded instances carry no version of their own and skip this check.
            switch (store.compareVersion(sm, version, sm.getVersion())) {
                case StoreManager.VERSION_LATER:
                    // update the version in the sm to match
                    sm.setVersion(version);
                    break;

                case StoreManager.VERSION_EARLIER:
                case StoreManager.VERSION_DIFFERENT:
                    sm.setVersion(version);
                    throw new OptimisticVerificationException(into);
                default:
                    // otherwise there's no update needed
            }
        }
        return into;
    }

    /**
     * Make a single instance persistent.
     */
    private PersistenceCapable makePersistent(PersistenceCapable pc) {
        // If the instance has an application id, the new copy is made with that id; otherwise it
        // gets a blank new instance.
        Object srcId = ApplicationIds.create(pc);
        PersistenceCapable newInstance;
        if (srcId == null)
            newInstance = pc.jdoNewInstance(null);
        else
            newInstance = pc.jdoNewInstance(null, srcId);
        _pm.makePersistent(newInstance);
        return newInstance;
    }

    /**
     * Invoke the {@link PostAttachCallback} callback.
     */
    private void invokePostAttach() {
        Map.Entry entry;
        Object attached;
        for (Iterator itr = _attached.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            attached = entry.getValue();
            if (attached instanceof PostAttachCallback)
                ((PostAttachCallback) attached).jdoPostAttach(entry.getKey());
        }
    }

    /**
     * Assert that the given instance isn't already managed.
     */
    private static void assertNotManaged(Object pc) {
        // A detached instance that already belongs to a persistence manager cannot be used as the
        // source of an attach.
        if (JDOHelper.getPersistenceManager(pc) != null)
            throw new UserException(_loc.get("is-managed",
                Exceptions.toString(pc)), pc);
    }

    /**
     * Copy a value from the detached instance to the field on the attached
     * instance.
     */
    private void attachField(PersistenceCapable pc, StateManagerImpl sm,
        FieldMetaData fmd) {
        PersistenceCapable into = sm.getPersistenceCapable();

        // get the field value from the detached instance
        int i = fmd.getIndex();
        // provideField makes the detached instance store the value into this manager's scratch
        // fields; the fetch methods below read it back. Only one value is held at a time, so each
        // provide must be followed by its fetch before the next field is read.
        sm.provideField(pc, this, i);

        // put the field on the state manager, by declared type code
        switch (fmd.getDeclaredTypeCode()) {
            case 0: // boolean
                sm.setBooleanField(into, i, sm.fetchBooleanField(i),
                    fetchBooleanField(i));
                break;
            case 1: // byte
                sm.setByteField(into, i, sm.fetchByteField(i),
                    fetchByteField(i));
                break;
            case 2: // char
                sm.setCharField(into, i, sm.fetchCharField(i),
                    fetchCharField(i));
                break;
            case 3: // double
                sm.setDoubleField(into, i, sm.fetchDoubleField(i),
                    fetchDoubleField(i));
                break;
            case 4: // float
                sm.setFloatField(into, i, sm.fetchFloatField(i),
                    fetchFloatField(i));
                break;
            case 5: // int
                sm.setIntField(into, i, sm.fetchIntField(i), fetchIntField(i));
                break;
            case 6: // long
                sm.setLongField(into, i, sm.fetchLongField(i),
                    fetchLongField(i));
                break;
            case 7:
            case 10:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                // other object values
                sm.setObjectField(into, i, sm.fetchObjectField(i),
                    fetchObjectField(i));
                break;
            case 8: // short
                sm.setShortField(into, i, sm.fetchShortField(i),
                    fetchShortField(i));
                break;
            case 9: // string
                sm.setStringField(into, i, sm.fetchStringField(i),
                    fetchStringField(i));
                break;
            case 11: // array
                Object toa = sm.fetchObjectField(i);
                Object frma = fetchObjectField(i);
                // If both arrays are null or empty, nothing is set, so the field is not dirtied.
                if ((toa != null && Array.getLength(toa) > 0)
                    || (frma != null && Array.getLength(frma) > 0)) {
                    if (frma == null)
                        sm.setObjectField(into, i, toa, null);
                    else
                        sm.setObjectField(into, i, toa, replaceArray(frma, toa,
                            sm, fmd));
                }
                break;
            case 12: // collection
                Collection toc = (Collection) sm.fetchObjectField(i);
                Collection frmc = (Collection) fetchObjectField(i);

                // As with arrays, a field where both sides are null or empty is left untouched.
                if ((toc != null && !toc.isEmpty())
                    || (frmc != null && !frmc.isEmpty())) {
                    if (frmc == null)
                        sm.setObjectField(into, i, toc, null);
                    else if (toc == null)
                        sm.setObjectField(into, i, null, attachCollection(frmc,
                            sm, fmd));
                    else if (toc instanceof Set && frmc instanceof Set)
                        replaceCollection(frmc, toc, sm, fmd);
                    else
                        sm.setObjectField(into, i, toc, replaceList(frmc, toc,
                            sm, fmd));
                }
                break;
            case 13: // map
                Map tom = (Map) sm.fetchObjectField(i);
                Map frmm = (Map) fetchObjectField(i);
                if ((tom != null && !tom.isEmpty())
                    || (frmm != null && !frmm.isEmpty())) {
                    if (frmm == null)
                        sm.setObjectField(into, i, tom, null);
                    else if (tom == null)
                        sm.setObjectField(into, i, null, attachMap(frmm, sm,
                            fmd));
                    else
                        replaceMap(frmm, tom, sm, fmd);
                }
                break;
            case 15:
            case 27: // pc
                PersistenceCapable frmpc = (PersistenceCapable)
                    fetchObjectField(i);
                PersistenceCapable topc = (PersistenceCapable)
                    sm.fetchObjectField(i);

                // if both null, do nothing
                if (frmpc == null && topc == null)
                    break;

                // if the pc's are not of the same oid, and the destination
                // is not null, and the field is not embedded, then pretend
                // the destination instance is null
                PersistenceCapable intopc = topc;
                if (!isEmbedded(fmd) && frmpc != null && topc != null
                    && !ObjectUtils.equals(topc.jdoGetObjectId(),
                    getDetachedObjectId(frmpc)))
                    intopc = null;

                // attach the value
                frmpc = attach(frmpc, intopc, sm, fmd);
                // The field is set only when the reference changed, so an unchanged reference does
                // not dirty the instance.
                if (frmpc != topc)
                    sm.setObjectField(into, i, topc, frmpc);
                break;
            default:
                throw new FatalInternalException(
                    _loc.get("invalid-attach-field", fmd,
                        String.valueOf(fmd.getDeclaredTypeCode())));
        }
    }

    /**
     * Replace the contents of the to collection with those of the from
     * collection.
     */
    private void replaceCollection(Collection frmc, Collection toc,
        KodoStateManager sm, FieldMetaData fmd) {
        // An empty source empties the target and skips the element-by-element work.
        if (frmc.isEmpty()) {
            if (!toc.isEmpty())
                toc.clear();
            return;
        }

        // if the collection holds pcs, attach the external collection
        // before picking up its elements
        boolean pc = isFCOElement(fmd, false);
        if (pc)
            frmc = attachCollection(frmc, sm, fmd);

        // retainAll removes elements missing from the source; new ones are then added, and the
        // loop is skipped when the sizes already match.
        toc.retainAll(frmc);
        if (frmc.size() != toc.size())
            for (Iterator i = frmc.iterator(); i.hasNext();) {
                Object ob = i.next();
                if (!toc.contains(ob))
                    toc.add(ob);
            }
    }

    /**
     * Return a copy of the external collection. If its elements are pcs,
     * they are attached to the given state manager.
     */
    private Collection attachCollection(Collection orig, KodoStateManager sm,
        FieldMetaData fmd) {
        // create a new collection and copy over the existing elements
        Collection coll = copyCollection(orig, fmd);
        // Non-persistent elements are returned as the proxied copy; persistent ones are replaced
        // with their attached instances.
        if (!isFCOElement(fmd, false))
            return coll;

        // if persistent contents, replace the elements with the attached
        // instances
        coll.clear();
        for (Iterator itr = orig.iterator(); itr.hasNext();)
            coll.add(attach((PersistenceCapable) itr.next(), null, sm, fmd));
        return coll;
    }

    /**
     * Copy the given collection.
     */
    private Collection copyCollection(Collection orig, FieldMetaData fmd) {
        Collection coll = _proxy.copyCollection(orig);
        if (coll == null)
            throw new UserException(_loc.get("not-copyable", fmd));
        return coll;
    }

    /**
     * Replace the given collection and return the new, attached one. If
     * the from list starts with all the elements of the to list, the
     * remaining elements are appended to the to list; otherwise a copy of
     * the (attached) from list is returned. The returned list is not
     * guaranteed to be the same instance as the destination; so it must be
     * set using {@link KodoStateManager#setObjectField}.
     */
    private Collection replaceList(Collection frml, Collection tol,
        KodoStateManager sm, FieldMetaData fmd) {
        // if the list holds pcs, don't copy the fields over
        boolean pc = isFCOElement(fmd, false);
        if (pc)
            frml = attachCollection(frml, sm, fmd);

        // optimization: compare the current element at each index and stop
        // if getting different element than this list holds
        if (frml.size() >= tol.size()) {
            Iterator frmi = frml.iterator();
            Iterator toi = tol.iterator();
            while (toi.hasNext()) {
                if (!equals(frmi.next(), toi.next(), pc))
                    return (pc) ? frml : copyCollection(frml, fmd);
            }
            while (frmi.hasNext())
                tol.add(frmi.next());
            return tol;
        }
        return (pc) ? frml : copyCollection(frml, fmd);
    }

    /**
     * Replace the contents of the to map with those of the from map.
     */
    private void replaceMap(Map frmm, Map tom, KodoStateManager sm,
        FieldMetaData fmd) {
        if (frmm.isEmpty()) {
            if (!tom.isEmpty())
                tom.clear();
            return;
        }

        // if the map holds pcs, attach the external map before picking
        // up its entries
        boolean keyPC = isFCOElement(fmd, true);
        boolean valPC = isFCOElement(fmd, false);
        if (keyPC || valPC)
            frmm = attachMap(frmm, sm, fmd);

        Map.Entry entry;
        for (Iterator i = frmm.entrySet().iterator(); i.hasNext();) {
            entry = (Map.Entry) i.next();
            // An entry is put only when its key is missing or its value differs, so unchanged
            // entries cause no writes.
            if (!tom.containsKey(entry.getKey())
                || !equals(tom.get(entry.getKey()), entry.getValue(), valPC))
                tom.put(entry.getKey(), entry.getValue());
        }

        // Keys missing from the source are removed only when the sizes differ. Once every source
        // key has been put, equal sizes mean no extra keys remain.
        if (tom.size() != frmm.size()) {
            for (Iterator i = tom.keySet().iterator(); i.hasNext();)
                if (!frmm.containsKey(i.next()))
                    i.remove();
        }
    }

    /**
     * Attach the external map to the state manager.
     */
    private Map attachMap(Map orig, KodoStateManager sm, FieldMetaData fmd) {
        Map map = _proxy.copyMap(orig);
        if (map == null)
            throw new UserException(_loc.get("not-copyable", fmd));

        // attach persistent keys and/or values
        boolean keyPC = isFCOElement(fmd, true);
        boolean valPC = isFCOElement(fmd, false);
        if (!keyPC && !valPC)
            return map;

        Object key, val;
        Map.Entry entry;
        // Attached keys may hash differently from the detached ones, so the map is rebuilt; when
        // only the values are persistent, they are replaced in place.
        if (keyPC) {
            map.clear();
            for (Iterator itr = orig.entrySet().iterator(); itr.hasNext();) {
                entry = (Map.Entry) itr.next();
                key = entry.getKey();
                key = attach((PersistenceCapable) key, null, sm, fmd);
                val = entry.getValue();
                if (valPC)
                    val = attach((PersistenceCapable) val, null, sm, fmd);
                map.put(key, val);
            }
            return map;
        }

        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            entry.setValue(attach((PersistenceCapable) entry.getValue(), null,
                sm, fmd));
        }
        return map;
    }

    /**
     * Replace the contents of the given array and return the attached
     * array. If nothing differs, the existing array is returned.
     */
    private Object replaceArray(Object frma, Object toa, KodoStateManager sm,
        FieldMetaData fmd) {
        // if the array holds pcs, don't copy elements over directly
        boolean pc = isFCOElement(fmd, false);

        // create a new array and replace the old elements with the
        // corresponding new values
        Object ob, newa;
        int len = Array.getLength(frma);
        // A null target or a length change forces the new array; otherwise the target is kept when
        // every element matches.
        boolean diff = toa == null || len != Array.getLength(toa);
        newa = Array.newInstance(fmd.getDeclaredElementType(), len);
        for (int i = 0; i < len; i++) {
            ob = Array.get(frma, i);
            if (pc)
                ob = attach((PersistenceCapable) ob, null, sm, fmd);
            // The diff check comes first, so once a difference is found toa is no longer read, and
            // a null toa is never indexed.
            diff = diff || !equals(ob, Array.get(toa, i), pc);
            Array.set(newa, i, ob);
        }
        return (diff) ? newa : toa;
    }

    /**
     * If the elements are pcs, compare them by reference. Otherwise compare
     * them by value.
     */
    private static boolean equals(Object a, Object b, boolean fco) {
        if (a == b)
            return true;
        // Persistent elements match only when they are the same instance, since attached copies
        // are distinct objects. Values that are not persistent compare with equals, and null only
        // equals null.
        return (!fco && a != null && b != null) ? a.equals(b) : false;
    }

    /**
     * Find all of the related persistent instances.
     */
    private static void getObjectsInGraph(final KodoPersistenceManager pm,
        Object root, final Set found, final Set fieldNames) {
        if (root == null)
            return;

        // handle complex data structures
        if (root instanceof Map) {
            getObjectsInGraph(pm, ((Map) root).keySet(), found, fieldNames);
            getObjectsInGraph(pm, ((Map) root).values(), found, fieldNames);
            return;
        }
        if (root instanceof Object[]) {
            getObjectsInGraph(pm, Arrays.asList((Object[]) root), found,
                fieldNames);
            return;
        }
        if (root instanceof Collection) {
            for (Iterator i = ((Collection) root).iterator(); i.hasNext();)
                getObjectsInGraph(pm, i.next(), found, fieldNames);
            return;
        }

        // if this isn't a pc, nothing to do
        if (!(root instanceof PersistenceCapable))
            return;

        // avoid checking the same object
        PersistenceCapable pc = (PersistenceCapable) root;
        // The found set keeps shared or cyclic references from being walked twice.
        if (!found.add(pc))
            return;

        // temporarily wrap the pc to grab the values of its object fields
        final Object[] value = new Object[1];
        // This stub state manager only captures object field values into value[0]; primitive
        // values are dropped, and calls outside field reading fail fast.
        StateManager sm = new StateManager() {
            public void providedObjectField(PersistenceCapable pc, int field,
                Object currentValue) {
                value[0] = currentValue;
            }

            public StateManager replacingStateManager(PersistenceCapable pc,
                StateManager sm) {
                return sm;
            }

            public void makeDirty(PersistenceCapable pc, String f) {
            }

            public void preSerialize(PersistenceCapable pc) {
            }

            public Object getObjectId(PersistenceCapable pc) {
                throw new FatalInternalException();
            }

            public PersistenceManager getPersistenceManager(
                PersistenceCapable pc) {
                throw new FatalInternalException();
            }

            public Object getTransactionalObjectId(PersistenceCapable pc) {
                throw new FatalInternalException();
            }

            public boolean isDeleted(PersistenceCapable pc) {
                throw new FatalInternalException();
            }

            public boolean isDirty(PersistenceCapable pc) {
                throw new FatalInternalException();
            }

            public boolean isLoaded(PersistenceCapable pc, int field) {
                throw new FatalInternalException();
            }

            public boolean isNew(PersistenceCapable pc) {
                throw new FatalInternalException();
            }

            public boolean isPersistent(PersistenceCapable pc) {
                throw new FatalInternalException();
            }

            public boolean isTransactional(PersistenceCapable pc) {
                throw new FatalInternalException();
            }

            public byte replacingFlags(PersistenceCapable pc) {
                throw new FatalInternalException();
            }

            public void providedBooleanField(PersistenceCapable pc, int i,
                boolean b) {
            }

            public void providedByteField(PersistenceCapable pc, int i, byte b) {
            }

            public void providedCharField(PersistenceCapable pc, int i, char c) {
            }

            public void providedDoubleField(PersistenceCapable pc, int i,
                double d) {
            }

            public void providedFloatField(PersistenceCapable pc, int i, float f) {
            }

            public void providedIntField(PersistenceCapable pc, int i, int in) {
            }

            public void providedLongField(PersistenceCapable pc, int i, long l) {
            }

            public void providedShortField(PersistenceCapable pc, int i, short s) {
            }

            public void providedStringField(PersistenceCapable pc, int i,
                String s) {
            }

            public boolean replacingBooleanField(PersistenceCapable pc, int i) {
                throw new FatalInternalException();
            }

            public byte replacingByteField(PersistenceCapable pc, int i) {
                throw new FatalInternalException();
            }

            public char replacingCharField(PersistenceCapable pc, int i) {
                throw new FatalInternalException();
            }

            public double replacingDoubleField(PersistenceCapable pc, int i) {
                throw new FatalInternalException();
            }

            public float replacingFloatField(PersistenceCapable pc, int i) {
                throw new FatalInternalException();
            }

            public int replacingIntField(PersistenceCapable pc, int i) {
                throw new FatalInternalException();
            }

            public long replacingLongField(PersistenceCapable pc, int i) {
                throw new FatalInternalException();
            }

            public Object replacingObjectField(PersistenceCapable pc, int i) {
                throw new FatalInternalException();
            }

            public short replacingShortField(PersistenceCapable pc, int i) {
                throw new FatalInternalException();
            }

            public String replacingStringField(PersistenceCapable pc, int i) {
                throw new FatalInternalException();
            }

            public void setBooleanField(PersistenceCapable pc, int i, boolean b1,
                boolean b2) {
            }

            public void setByteField(PersistenceCapable pc, int i, byte b1,
                byte b2) {
            }

            public void setCharField(PersistenceCapable pc, int i, char c1,
                char c2) {
            }

            public void setDoubleField(PersistenceCapable pc, int i, double d1,
                double d2) {
            }

            public void setFloatField(PersistenceCapable pc, int i, float f1,
                float f2) {
            }

            public void setIntField(PersistenceCapable pc, int i, int i1, int i2) {
            }

            public void setLongField(PersistenceCapable pc, int i, long l1,
                long l2) {
            }

            public void setObjectField(PersistenceCapable pc, int i, Object o1,
                Object o2) {
            }

            public void setShortField(PersistenceCapable pc, int i, short s1,
                short s2) {
            }

            public void setStringField(PersistenceCapable pc, int i, String s1,
                String s2) {
            }

            public boolean getBooleanField(PersistenceCapable sm, int f, boolean val) {
                throw new FatalInternalException();
            }
            public byte getByteField(PersistenceCapable sm, int f, byte val) {
                throw new FatalInternalException();
            }
            public char getCharField(PersistenceCapable sm, int f, char val) {
                throw new FatalInternalException();
            }
            public double getDoubleField(PersistenceCapable sm, int f, double val) {
                throw new FatalInternalException();
            }
            public float getFloatField(PersistenceCapable sm, int f, float val) {
                throw new FatalInternalException();
            }
            public int getIntField(PersistenceCapable sm, int f, int val) {
                throw new FatalInternalException();
            }
            public long getLongField(PersistenceCapable sm, int f, long val) {
                throw new FatalInternalException();
            }
            public Object getObjectField(PersistenceCapable sm, int f, Object val) {
                throw new FatalInternalException();
            }
            public short getShortField(PersistenceCapable sm, int f, short val) {
                throw new FatalInternalException();
            }
            public String getStringField(PersistenceCapable sm, int f, String val) {
                throw new FatalInternalException();
            }

            public Object getVersion(PersistenceCapable pc) {
                throw new FatalInternalException();
            }

            public Object[] replacingDetachedState(javax.jdo.spi.Detachable pc,
                Object[] state) {
                return state;
            }        };

        ClassMetaData meta = pm.getConfiguration().getMetaDataRepository()
            .getMetaData(pc.getClass(), pm.getClassLoader(), false);
        if (meta == null)
            return;

        // need to know which fields are detached
        Object[] state = (Object[]) KodoHelper.getDetachedState(pc);
        // Only fields detached with the instance are followed, so unloaded fields are never read
        // as null references.
        BitSet fields = (state == null) ? null : (BitSet) state[1];

        // follow all non-null detached fields
        FieldMetaData[] fmds = meta.getFields();
        for (int i = 0; i < fmds.length; i++) {
            if (fields == null || fields.get(fmds[i].getIndex())) {
                // The stub is attached just long enough to read one field, then removed, so the
                // instance stays unmanaged.
                assertNotManaged(pc);
                pc.jdoReplaceStateManager(sm);
                pc.jdoProvideField(fmds[i].getIndex());
                pc.jdoReplaceStateManager(null);
                if (value[0] != null) {
                    // Field names are recorded only when a non-null value is followed, so the
                    // fetch configuration grows only by fields that lead somewhere.
                    fieldNames.add(fmds[i].getFullName());
                    getObjectsInGraph(pm, value[0], found, fieldNames);
                }
            }

            // The slot is reset on every field so a value left from an earlier field is never
            // reused.
            value[0] = null;
        }
    }

    /////////////////////
    // Field manager methods; we store the values provided by
    // the detached instance.
    /////////////////////

    public boolean fetchBooleanField(int field) {
        // Booleans are kept in _long as 1 or 0; narrower integral types share _long, float shares
        // _double, and strings share _object.
        return _long == 1;
    }

    public byte fetchByteField(int field) {
        return (byte) _long;
    }

    public char fetchCharField(int field) {
        return (char) _long;
    }

    public double fetchDoubleField(int field) {
        return _double;
    }

    public float fetchFloatField(int field) {
        return (float) _double;
    }

    public int fetchIntField(int field) {
        return (int) _long;
    }

    public long fetchLongField(int field) {
        return _long;
    }

    public Object fetchObjectField(int field) {
        return _object;
    }

    public short fetchShortField(int field) {
        return (short) _long;
    }

    public String fetchStringField(int field) {
        return (String) _object;
    }

    public void storeBooleanField(int field, boolean curVal) {
        _long = (curVal) ? 1 : 0;
    }

    public void storeByteField(int field, byte curVal) {
        _long = curVal;
    }

    public void storeCharField(int field, char curVal) {
        _long = curVal;
    }

    public void storeDoubleField(int field, double curVal) {
        _double = curVal;
    }

    public void storeFloatField(int field, float curVal) {
        _double = curVal;
    }

    public void storeIntField(int field, int curVal) {
        _long = curVal;
    }

    public void storeLongField(int field, long curVal) {
        _long = curVal;
    }

    public void storeObjectField(int field, Object curVal) {
        _object = curVal;
    }

    public void storeShortField(int field, short curVal) {
        _long = curVal;
    }

    public void storeStringField(int field, String curVal) {
        _object = curVal;
    }
}
