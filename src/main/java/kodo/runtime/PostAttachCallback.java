package kodo.runtime;

/**
 * Implemented by persistent classes to be told after an instance was
 * attached.
 */
public interface PostAttachCallback {

    /**
     * Called on the attached instance.
     *
     * @param detached the detached instance it was attached from
     */
    public void jdoPostAttach (Object detached);
}
