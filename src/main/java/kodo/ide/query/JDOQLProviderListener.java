package kodo.ide.query;

import java.util.EventListener;

/**
 * Notified when the query of a {@link JDOQueryBuilder} changes.
 */
public interface JDOQLProviderListener
    extends EventListener {

    /**
     * Called on every edit of any field of the builder, once per document change.
     */
    public void eventOccured (JDOQLProviderEvent e);
}
