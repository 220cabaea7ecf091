package kodo.runtime;

/**
 * The wrapping store manager put around the store when the licence allows
 * result object providers; the results of the wrapped store pass through
 * it as they are.
 */
public class ROPStoreManager
    extends DelegatingStoreManager {

    /**
     * Nothing is overridden, so all behaviour comes from the superclass.
     */
    public ROPStoreManager (StoreManager store) {
        super (store);
    }
}
