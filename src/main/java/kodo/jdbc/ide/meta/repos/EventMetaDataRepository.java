/*
 * Wraps the metadata repository so that adding or removing class metadata notifies registered
 * listeners. addMetaData stores and announces a type only if it is not already held, and
 * removeMetaData announces a removal only when the superclass reports one. Both go through
 * fireMetaEvent, which calls listeners while holding the lock on the listener set.
 */
package kodo.jdbc.ide.meta.repos;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataParser;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.meta.MetaDataLoader;

/**
 * This class is a MetaDataRepository which fires
 * events when its MetaDatas are added or dropped.
 *
 */
public class EventMetaDataRepository 
    extends JDOMetaDataRepositoryImpl {

    private static final int META_ADDED = 0;
    private static final int META_DROPPED = 1;
    private Collection _metaListeners = new HashSet();

    public EventMetaDataRepository(KodoWorkbench ide) {
        super (ide.getJDBCConfiguration());
        // Metadata held here is set up with validation level none.
        setValidate (ClassMetaData.VALIDATE_NONE);
    }

  
    public MetaDataLoader getMetaDataLoader() {
        return new JDOMetaDataParser (getConfiguration()) {
        };
    }

        
    /**
     * The first metadata registered for a described type wins: a later one for the same type is
     * ignored and fires no event.
     */
    public void addMetaData (ClassMetaData meta) {
        // if we're overriding the current meta of the specified
        // class, disregard it.
        if (hasMetaData (meta.getDescribedType()))
            return;
        super.addMetaData (meta);
        fireMetaEvent (META_ADDED, meta);
    }

    /**
     * The dropped event fires only when the superclass returns true, so removing unknown metadata
     * notifies no one.
     */
    public boolean removeMetaData (ClassMetaData meta) {
        boolean removed = super.removeMetaData (meta);
        if (removed)
            fireMetaEvent (META_DROPPED, meta);
        return removed;
    }

    /**
     * Remove a listener for additions/removal of metadata.
     */
    public void removeMetaDataListener(MetaDataListener listener) { 
        synchronized(_metaListeners) {
            _metaListeners.remove(listener);
        }
    }

    /**
     * Add a listener that is notified when metadata is added/removed.
     */
    public void addMetaDataListener(MetaDataListener listener) {
        synchronized(_metaListeners) {
            _metaListeners.add(listener);
        }
    }


    /**
     * Listeners run on the caller's thread while the set's lock is held, so a listener that adds
     * or removes listeners mid-callback changes the set being iterated. Only META_ADDED and
     * META_DROPPED are passed in; any other type throws IllegalArgumentException.
     */
    private void fireMetaEvent (int type, ClassMetaData meta) {
        synchronized (_metaListeners) {
            Iterator i = _metaListeners.iterator();
            MetaDataListener listen;
            while (i.hasNext()) {
                listen = (MetaDataListener) i.next();
                switch (type) {
                    case META_ADDED:
                        listen.addedMetaData(meta);
                        break;
                    case META_DROPPED:
                        listen.removedMetaData(meta);
                        break;
                    default:
                        throw new IllegalArgumentException ("type:" + type);
                }
            }
        }
    }       
}
