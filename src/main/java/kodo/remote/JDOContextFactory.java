package kodo.remote;

/**
 * Gives the server-side context, a persistence manager, in which the
 * commands of a client execute.
 */
public interface JDOContextFactory {

    /**
     * Return the context of the given client, creating it on first use.
     */
    public Object getContext (Object clientId);
}
