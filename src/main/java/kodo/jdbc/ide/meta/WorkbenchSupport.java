package kodo.jdbc.ide.meta;

/**
 * <code>WorkbenchSupport</code> provides services for error
 * and progress reporting.
 */
public interface WorkbenchSupport
{
    /**
     * @return the current <code>ClassLoader</code> from which classes
     *          should be loaded.
     */
    ClassLoader getClassLoader();

    /** 
     * Publish an error with given message and cause.
     */
    void raiseError(final String message, final Throwable cause);

    /** 
     * Publish an error with given cause.
     */
    void raiseError(final Throwable cause);

    /**
     * Obtain user response to a yes/no question.
     */
    boolean askYesNo(final String title, 
                     final String message, 
                     final String yesAction, 
                     final String noAction);

    /**
     * Publish progress
     */
    boolean progress(final String message, 
                     final int soFar, 
                     final int outOf);

    /**
     * End progress, if any.
     */
    void progressEnd();
}
