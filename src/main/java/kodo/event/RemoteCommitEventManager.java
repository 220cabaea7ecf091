package kodo.event;

import com.belridex.log.Log;
import com.belridex.util.Closeable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.jdo.spi.PersistenceCapable;

import kodo.conf.JDOConfiguration;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.AbstractEventManager;
import serp.util.Localizer;

/**
 * An event manager for remote commit events. Handles {@linkplain
 * #fireEvent firing of events} appropriately, and acts as a localized
 * {@link TransactionListener} w/ respect to the {@link
 * RemoteCommitProvider}.
 *
 * @see TransactionEvent
 * @see RemoteCommitListener
 * @see RemoteCommitEvent
 * @see RemoteCommitProvider
 *
 */
public class RemoteCommitEventManager
    extends AbstractEventManager
    implements TransactionListener, Closeable {

    private static final Localizer _loc = Localizer.forPackage
        (RemoteCommitEventManager.class);

    private final RemoteCommitProvider _provider;
    private final Log _log;
    private boolean _transmitAddObjectIds = false;

    /**
     * Constructor. Supply configuration.
     */
    public RemoteCommitEventManager(JDOConfiguration conf) {
        setTransmitAddObjectIds(conf.getRemoteCommitTransmitAddObjectIds());

        _provider = conf.newRemoteCommitProviderInstance();
        // The log is only set when a provider exists; fireEvent uses it unguarded, so listeners
        // can only run when a provider is present, which registerListener ensures.
        if (_provider != null) {
            // Only checked when a provider is configured, so a setup without remote events never
            // needs this capability.
            conf.getLicense().assertCapabilities(65600);

            _log = conf.getLog("kodo.Runtime");
            // Gives the provider a way back to this manager, which lets it deliver incoming events
            // to local listeners.
            _provider.setRemoteCommitEventManager(this);
        } else
            _log = null;
    }

    /**
     * Set the method whereby remote processes handle add events.
     * For the meaning of true and false, refer to {@link RemoteCommitEvent}.
     */
    public void setTransmitAddObjectIds(boolean transmit) {
        _transmitAddObjectIds = transmit;
    }
    
    /**
     * Get the flag indicating whether instances' ObjectIds will be
     * transmitted in RemoteCommitEvents when they are added.
     * For the meaning of true and false, refer to {@link RemoteCommitEvent}.
     */
    public boolean getTransmitAddObjectIds() {
        return _transmitAddObjectIds;
    }

    /**
     * True if remote events are enabled.
     */
    public boolean areRemoteEventsEnabled() {
        return _provider != null;
    }

    /**
     * The remote commit provider. May be null if remote commit events are
     * not enabled.
     */
    public RemoteCommitProvider getRemoteCommitProvider() {
        return _provider;
    }

    /**
     * Registers the given listener with this manager.
     *
     * @throws UserException if no {@link RemoteCommitProvider}
     * is specified, as this indicates that remote commit events have not
     * been enabled, a prerequisite for this action.
     */
    public void registerListener(RemoteCommitListener listen) {
        // Without a provider no events ever arrive, so registering would be meaningless and is
        // rejected.
        if (_provider == null)
            throw new UserException(_loc.get("no-provider"));
        super.registerListener(listen);
    }

    /**
     * Closes the remote commit provider and all registered listeners.
     */
    public synchronized void close() {
        if (_provider != null) {
            // The provider is closed before the listeners, so no new events reach a listener once
            // it begins closing. With no provider nothing is closed.
            _provider.close();

            Collection listeners = getListeners();
            for (Iterator itr = listeners.iterator(); itr.hasNext();) {
                ((RemoteCommitListener) itr.next()).close();
            }
        }
    }

    /**
     * Invokes {@link RemoteCommitListener#afterCommit} by delegating to the
     * listener. Any exceptions thrown by the listener are logged.
     */
    protected void fireEvent(Object event, Object listener) {
        RemoteCommitListener listen = (RemoteCommitListener) listener;
        RemoteCommitEvent ev = (RemoteCommitEvent) event;
        // Exceptions are caught per listener, so one failing listener does not stop the others
        // from being notified.
        try {
            listen.afterCommit(ev);
        } catch (Exception e) {
            // Any exceptions thrown during the event notification are
            // symptoms of problems in the receiver, and as such should be
            // logged.
            if (_log.isWarnEnabled())
                _log.warn(_loc.get("remote-listener-ex", listen), e);
        }
    }

    /**
     * Broadcasts a new {@link RemoteCommitEvent} to the {@link
     * #_provider} for distribution.
     */
    public void afterCommit(TransactionEvent event) {
        // Nothing to broadcast when remote events are disabled; the event is not even built.
        if (_provider != null) {
            RemoteCommitEvent rce = createRemoteCommitEvent(event);
            if (rce != null)
                _provider.broadcast(rce);
        }
    }

    private RemoteCommitEvent createRemoteCommitEvent(TransactionEvent event) {
        // if there are no transactional objects or classes, ignore this change
        Collection trans = event.getTransactionalObjects();
        Collection addClasses = event.getAddedClasses();
        Collection updateClasses = event.getUpdatedClasses();
        Collection deleteClasses = event.getDeletedClasses();
        if ((trans == null || trans.isEmpty())
                && (addClasses == null || addClasses.isEmpty())
                && (updateClasses == null || updateClasses.isEmpty())
                && (deleteClasses == null || deleteClasses.isEmpty())) {
            return null;
        }

        Collection adds = null;
        Collection updates = null;
        Collection deletes = null;
        Collection addClassNames = null;
        Collection updateClassNames = null;
        Collection deleteClassNames = null;
        
        addClassNames = null;
        KodoPersistenceManager pm = (KodoPersistenceManager) event.getSource();

        int payloadType;
        
        // Normal transactions describe each dirty instance by its ObjectId; payload type 1 differs
        // from 0 only in that ids of new instances are also sent.
        if (! pm.isLargeTransaction() && trans != null) {
            payloadType = 0;
            if (_transmitAddObjectIds)
                payloadType = 1;

            // Only reached when the first check found trans non-empty or some class set non-empty;
            // a null trans goes to the type information below instead.
            for (Iterator itr = trans.iterator(); itr.hasNext();) {
                PersistenceCapable pc = (PersistenceCapable) itr.next();

                // Check "dirty" flag. If object is dirty, forward along to
                // the rest of the cluster; skip objects both new and deleted.
                if (pc.jdoIsPersistent() && pc.jdoIsDirty()
                    && (!pc.jdoIsNew() || !pc.jdoIsDeleted())) {
                    Object oid = pc.jdoGetObjectId();
                    if (pc.jdoIsNew()) {
                        if (_transmitAddObjectIds) {
                            if (adds == null)
                                adds = new ArrayList();
                            adds.add(oid);
                        }

                        // Added class names are gathered whether or not ids are sent, so receivers
                        // always learn which classes gained instances. A HashSet keeps each name
                        // once even when many new instances share a class.
                        if (addClassNames == null)
                            addClassNames = new HashSet();
                        addClassNames.add(pc.getClass().getName());
                    } else if (pc.jdoIsDeleted()) {
                        if (deletes == null)
                            deletes = new ArrayList();
                        deletes.add(oid);
                    } else {
                        if (updates == null)
                            updates = new ArrayList();
                        updates.add(oid);
                    }
                }
            }
        } else {
            // For a large transaction, or without transactional objects, only attempt to process
            // type information.
            payloadType = 2;

            if (addClasses != null && addClasses.size() > 0) {
                for (Iterator itr = addClasses.iterator(); itr.hasNext();) {
                    Class cls = (Class) itr.next();
                    if (addClassNames == null)
                        addClassNames = new HashSet();
                    addClassNames.add(cls.getName());
                }
            }
            if (updateClasses != null && updateClasses.size() > 0) {
                updateClassNames = new ArrayList();
                for (Iterator itr = updateClasses.iterator(); itr.hasNext();) {
                    Class cls = (Class) itr.next();
                    updateClassNames.add(cls.getName());
                }
            }
            if (deleteClasses != null && deleteClasses.size() > 0) {
                deleteClassNames = new ArrayList();
                for (Iterator itr = deleteClasses.iterator(); itr.hasNext();) {
                    Class cls = (Class) itr.next();
                    deleteClassNames.add(cls.getName());
                }
            }
        }
        // Every dirty instance may have been skipped (for example, all new and deleted), or new
        // instances were found with ids not sent and no class recorded; in that case no event is
        // broadcast.
        if (adds == null && updates == null && deletes == null
            && addClassNames == null && updateClassNames == null
            && deleteClassNames == null)
            return null;

        return new RemoteCommitEvent(adds, updates, deletes,
            addClassNames, updateClassNames, deleteClassNames, payloadType);
    }

    /**
     * No-op.
     */
    public void afterBegin(TransactionEvent event) {
    }

    /**
     * No-op.
     */
    public void beforeFlush(TransactionEvent event) {
    }

    /**
     * No-op.
     */
    public void afterFlush(TransactionEvent event) {
    }

    /**
     * No-op.
     */
    public void beforeCommit(TransactionEvent event) {
    }

    /**
     * No-op.
     */
    public void afterRollback(TransactionEvent event) {
    }

    /**
     * No-op.
     */
    public void afterStateTransitions(TransactionEvent event) {
    }
}
