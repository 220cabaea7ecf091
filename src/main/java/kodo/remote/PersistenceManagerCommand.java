/*
 * Base for commands that need a persistence manager: it finds the context for the command's client
 * id and hands it to the subclass's execute.
 */
package kodo.remote;

import kodo.runtime.KodoPersistenceManagerSPI;

/**
 * Commands that depend on a PersistenceManager.
 *
  */
abstract class PersistenceManagerCommand
    extends JDOCommand {

    public PersistenceManagerCommand(JDOCommandIO commandIO, byte code) {
        super(commandIO, code);
    }

    protected void execute(JDOContextFactory context)
        throws Exception {
        // The context registered under getClientId() must be a KodoPersistenceManagerSPI, or this
        // cast throws ClassCastException.
        execute((KodoPersistenceManagerSPI)
            context.getContext(getClientId()));
    }

    protected abstract void execute(KodoPersistenceManagerSPI pm)
        throws Exception;
}
