package kodo.datacache;

import java.util.Collection;

/**
 * Notified when instances of persistent classes change.
 */
public interface ClassChangeListener
{
    /**
     * The given classes had instances added, changed or deleted.
     */
    public void classesChanged (Collection classes);
}
