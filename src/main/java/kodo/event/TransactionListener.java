package kodo.event;

import java.util.EventListener;

/**
 * Listens to the transactions of a persistence manager.
 *
 * @see TransactionEvent
 */
public interface TransactionListener
    extends EventListener
{
    /**
     * Each method corresponds to the TransactionEvent type constant of the same name.
     */
    public void afterBegin(TransactionEvent event);

    public void beforeFlush(TransactionEvent event);

    public void afterFlush(TransactionEvent event);

    public void beforeCommit(TransactionEvent event);

    public void afterCommit(TransactionEvent event);

    public void afterRollback(TransactionEvent event);

    /**
     * Called once the instances of a finished transaction have changed
     * their states.
     */
    public void afterStateTransitions(TransactionEvent event);
}
