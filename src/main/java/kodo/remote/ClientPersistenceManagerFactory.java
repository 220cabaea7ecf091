package kodo.remote;

/**
 * Marks factories whose persistence managers are clients of a remote
 * persistence manager server; such factories never serve themselves.
 */
public interface ClientPersistenceManagerFactory {
}
