/*
 * Creates a new instance of a persistence-capable class with a given application identity object
 * id on the executing side, then makes it persistent in the supplied manager. The request carries
 * only the class and the oid, written and read in that order, and this class adds no response
 * fields. execute loads the class first, so its static initialization has run before a new
 * instance is requested.
 */
package kodo.remote;

import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.jdo.PersistenceManager;

import kodo.runtime.KodoPersistenceManagerSPI;
import kodo.util.FatalException;
import kodo.util.ImplHelper;

import serp.util.Localizer;

/**
 * Command that makes a new application identity instance persistent.
 *
 */
class MakeAppIdPersistentCommand extends PersistenceManagerCommand {

    /**
     * Caches the class used as the localizer's package key and is filled during static
     * initialization.
     */
    static Class makeAppIdPersistentCommandClass;

    private static final Localizer _loc = Localizer.forPackage
        ((makeAppIdPersistentCommandClass == null) ? (makeAppIdPersistentCommandClass =
            classForName("kodo.remote.MakeAppIdPersistentCommand"))
            : makeAppIdPersistentCommandClass);

    private Class _class = null;
    private Object _oid = null;

    MakeAppIdPersistentCommand() {
        // Passes null and command byte 12 to the superclass; fields stay null until read or the
        // public constructor sets them.
        super(null, (byte) 12);
    }

    public MakeAppIdPersistentCommand(Class cls, Object oid) {
        this();
        _class = cls;
        _oid = oid;
    }

    /**
     * Get the class of the instance being constructed.
     */
    public Class getPCClass() {
        return _class;
    }

    /**
     * The oid of the instance being constructed.
     */
    public Object getObjectId() {
        return _oid;
    }

    public void execute(KodoPersistenceManagerSPI pm) throws Exception {
        // ensure class is registered
        Class.forName(_class.getName());
        // Builds the instance with a null state manager, taking its identity from _oid.
        Object pc = ImplHelper.getJDOHelper().newInstance(_class, null, _oid);
        // A null result means no instance could be built for the class, and this is reported as a
        // fatal error that names the class.
        if (pc == null)
            throw new FatalException(_loc.get("cant-create", _class));

        ((PersistenceManager) pm).makePersistent(pc);
    }

    /**
     * Must read in the same order that write wrote: class, then oid.
     */
    protected void read(ObjectInput in) throws Exception {
        _class = (Class) in.readObject();
        _oid = in.readObject();
    }

    protected void write(ObjectOutput out) throws Exception {
        out.writeObject(_class);
        out.writeObject(_oid);
    }

    /**
     * Turns the checked ClassNotFoundException into an error so that the call can run inside a
     * static field initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
