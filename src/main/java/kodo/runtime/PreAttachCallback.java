package kodo.runtime;

/**
 * Implemented by persistent classes to be told before a detached instance
 * is attached.
 */
public interface PreAttachCallback {

    /**
     * Called on the detached instance before its fields are copied.
     */
    public void jdoPreAttach ();
}
