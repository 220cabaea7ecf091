package kodo.remote;

import com.belridex.remote.Command;
import com.belridex.remote.CommandIO;
import com.belridex.remote.StreamDecorator;

import java.util.HashMap;
import java.util.Map;

import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Carries JDO commands for a persistence manager factory, using the
 * stream decorators of its configuration. On the server, each client's
 * commands execute in a persistence manager of its own, obtained from the
 * factory on the client's first command.
 */
public class JDOCommandIO
    extends CommandIO
    implements JDOContextFactory {

    private static final Localizer _loc = Localizer.forPackage
        (JDOCommandIO.class);

    private final PersistenceManagerFactoryImpl _pmf;
    private final Map _contexts = new HashMap ();

    public JDOCommandIO (PersistenceManagerFactoryImpl pmf) {
        _pmf = pmf;
    }

    /**
     * Each byte code makes one command class. Any other code fails with the "bad-command" user
     * error instead of being skipped.
     */
    protected Command newCommand (byte code) {
        switch (code) {
            case 0:
                return new AttachVersionCommand ();
            case 8:
                return new DetachVersionCommand ();
            case 12:
                return new MakeAppIdPersistentCommand ();
            case 13:
                return new PCClassCommand (this);
            case 18:
                return new GetNextSequenceCommand (this);
            default:
                throw new UserException (_loc.get ("bad-command",
                    new Byte (code)));
        }
    }

    protected StreamDecorator[] getStreamDecorators () {
        StreamDecorator[] decs = _pmf.getConfiguration ()
            .getStreamDecorators ();
        // If the configuration has no decorators, the superclass defaults are used.
        return (decs == null) ? super.getStreamDecorators () : decs;
    }

    /**
     * Synchronized so that two first commands from the same client get one persistence manager,
     * not two. A null client id is a key like any other. The same manager serves all later
     * commands of that client.
     */
    public synchronized Object getContext (Object clientId) {
        Object pm = _contexts.get (clientId);
        if (pm == null) {
            pm = _pmf.getPersistenceManager ();
            _contexts.put (clientId, pm);
        }
        return pm;
    }
}
