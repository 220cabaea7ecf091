package kodo.enhance;

import com.belridex.log.Log;
import com.belridex.meta.ClassArgParser;
import com.belridex.util.BytecodeWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOEntityResolver;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.util.UserException;

import serp.bytecode.BCClass;
import serp.bytecode.BCField;
import serp.bytecode.BCMethod;
import serp.bytecode.Code;
import serp.bytecode.Constants;
import serp.bytecode.FieldInstruction;
import serp.bytecode.GetFieldInstruction;
import serp.bytecode.Instruction;
import serp.bytecode.JumpInstruction;
import serp.bytecode.Project;
import serp.util.Localizer;
import serp.util.Options;

/**
 * Bytecode enhancer: makes a class implement {@link PersistenceCapable}
 * as the JDO specification describes, registering it with
 * {@link JDOImplHelper} and routing access to its managed fields through
 * the {@link StateManager}. The class file is written in the Java 5
 * format so that no stack map frames are needed.
 */
public class JDOEnhancer {

    private static final Localizer _loc = Localizer.forPackage
        (JDOEnhancer.class);

    private static final String SM = "jdoStateManager";
    private static final String FLAGS = "jdoFlags";
    private static final Class PC = PersistenceCapable.class;
    private static final Class[] PC_INT = { PC, int.class };
    private static final Class[] NO_ARGS = new Class[0];

    private final BCClass _pc;
    private final ClassMetaData _meta;
    private final Class _super;
    private final FieldMetaData[] _fields;
    /**
     * Absolute index of the first declared field, because inherited managed fields come first.
     * With 5 fields in all and 2 declared here, the declared ones are 3 and 4.
     */
    private final int _base;
    private boolean _addDefaultConstructor = true;

    /**
     * Enhancer for the given bytecode, described by the given metadata.
     */
    public JDOEnhancer (BCClass type, ClassMetaData meta) {
        _pc = type;
        _meta = meta;
        _super = meta.getPCSuperclass ();
        _fields = meta.getDeclaredFields ();
        _base = meta.getFields ().length - _fields.length;
    }

    /**
     * Whether to add a no-args constructor when the class has none.
     */
    public void setAddDefaultConstructor (boolean add) {
        _addDefaultConstructor = add;
    }

    /**
     * Enhance the class; returns false if it already was enhanced.
     */
    public boolean run () {
        // An existing jdoReplaceField marks an enhanced class, so a second run leaves the bytecode
        // unchanged.
        if (_pc.getDeclaredMethods ("jdoReplaceField").length > 0)
            return false;
        if (_pc.isInterface () || _pc.isEnum ())
            throw new UserException (_loc.get ("bad-type", _pc.getName ()));
        // This order matters. toJava5 checks and downgrades only the original methods.
        // replaceFieldAccess must run before the accessors exist; otherwise it would rewrite the
        // accessors' own field access into calls to themselves.
        toJava5 ();
        // True only when a no-args constructor exists or was added and the class is concrete. It
        // decides whether jdoNewInstance and the registration can create instances.
        boolean ctor = addDefaultConstructor ();
        replaceFieldAccess ();
        if (_super == null)
            addBaseMembers ();
        addFieldAccessors ();
        addProvideReplaceCopy ();
        addNewInstance (ctor);
        addIdentityMethods ();
        addRegistration (ctor);
        return true;
    }

    /**
     * Drop the stack map frames and write the old class format, whose
     * verifier needs none.
     */
    private void toJava5 () {
        BCMethod[] meths = _pc.getDeclaredMethods ();
        for (int i = 0; i < meths.length; i++) {
            Code code = meths[i].getCode (false);
            if (code == null)
                continue;
            code.removeAttribute ("StackMapTable");
            Instruction[] insns = code.getInstructions ();
            // invokedynamic cannot appear in a version 49 class, so such methods are refused
            // rather than downgraded.
            for (int j = 0; j < insns.length; j++)
                if (insns[j].getOpcode () == Constants.INVOKEDYNAMIC)
                    throw new UserException (_loc.get ("indy", _pc.getName (),
                        meths[i].getName ()));
        }
        // 49 is the Java 5 class file version; classes already at 49 or older keep their version.
        if (_pc.getMajorVersion () > 49) {
            _pc.setMajorVersion (49);
            _pc.setMinorVersion (0);
        }
    }

    private boolean addDefaultConstructor () {
        // An existing no-args constructor is kept whatever its access; abstract classes never
        // count as instantiable.
        if (_pc.getDeclaredMethod ("<init>", NO_ARGS) != null)
            return !_pc.isAbstract ();
        if (!_addDefaultConstructor)
            return false;
        BCMethod m = _pc.declareMethod ("<init>", void.class, NO_ARGS);
        m.makeProtected ();
        Code code = m.getCode (true);
        code.aload ().setThis ();
        // The superclass must have an accessible no-args constructor.
        code.invokespecial ().setMethod (_pc.getSuperclassName (), "<init>",
            "void", new String[0]);
        code.vreturn ();
        finish (code);
        return !_pc.isAbstract ();
    }

    /**
     * Replace reads and writes of managed fields in the existing code by
     * calls to the static accessors.
     */
    private void replaceFieldAccess () {
        // Keyed by name, holding only the fields declared by this class.
        Map managed = new HashMap ();
        for (int i = 0; i < _fields.length; i++)
            managed.put (_fields[i].getName (), _fields[i]);
        BCMethod[] meths = _pc.getDeclaredMethods ();
        for (int i = 0; i < meths.length; i++) {
            Code code = meths[i].getCode (false);
            if (code == null)
                continue;
            Instruction[] insns = code.getInstructions ();
            for (int j = 0; j < insns.length; j++) {
                // Static field access is never managed.
                if (!(insns[j] instanceof FieldInstruction)
                    || insns[j].getOpcode () == Constants.GETSTATIC
                    || insns[j].getOpcode () == Constants.PUTSTATIC)
                    continue;
                FieldInstruction fi = (FieldInstruction) insns[j];
                FieldMetaData fmd = (FieldMetaData) managed.get
                    (fi.getFieldName ());
                // A same-named field reached through another declaring class is left alone.
                if (fmd == null || !_pc.getName ().equals
                    (fi.getFieldDeclarerName ()))
                    continue;
                boolean get = fi instanceof GetFieldInstruction;
                // Reads of fields that are not mediated stay direct; writes always go through
                // jdoSet.
                if (get && !isReadMediated (fmd))
                    continue;
                // add the call after the field instruction, then drop the
                // field instruction, which moves its jump targets on
                code.after (fi);
                // The accessor takes the instance (and, for a set, the value) that the field
                // instruction already had on the stack, so the stack shape is unchanged.
                Class type = fmd.getDeclaredType ();
                code.invokestatic ().setMethod ((get ? "jdoGet" : "jdoSet")
                    + fmd.getName (), (get) ? type.getName () : "void", (get)
                    ? new String[]{ _pc.getName () }
                    : new String[]{ _pc.getName (), type.getName () });
                // Position on the field instruction so that remove drops it and not the new call.
                code.before (fi);
                code.next ();
                code.remove ();
            }
        }
    }

    /**
     * Primary key fields are always read directly.
     */
    private boolean isReadMediated (FieldMetaData fmd) {
        return fmd.getManagement () == 3 && !fmd.isPrimaryKey ();
    }

    /**
     * The state manager and flags fields and the methods that only ask
     * the state manager.
     */
    private void addBaseMembers () {
        // Only for least-derived classes; subclasses inherit the interface, the fields and these
        // methods.
        _pc.declareInterface (PC);
        BCField f = _pc.declareField (SM, StateManager.class);
        f.makeProtected ();
        // Transient, so Java serialization carries neither the state manager nor the flags.
        f.setTransient (true);
        f = _pc.declareField (FLAGS, byte.class);
        f.makeProtected ();
        f.setTransient (true);

        // jdoReplaceStateManager
        Code code = method ("jdoReplaceStateManager", void.class,
            new Class[]{ StateManager.class });
        code.getMethod ().setSynchronized (true);
        // With a current state manager, that manager decides the replacement. With none, the given
        // one is stored and the flags are set to LOAD_REQUIRED.
        loadSM (code);
        JumpInstruction none = code.ifnull ();
        code.aload ().setThis ();
        loadSM (code);
        code.aload ().setThis ();
        code.aload ().setParam (0);
        code.invokeinterface ().setMethod (StateManager.class,
            "replacingStateManager", StateManager.class, new Class[]{ PC,
            StateManager.class });
        code.putfield ().setField (SM, StateManager.class);
        code.vreturn ();
        none.setTarget (code.aload ().setThis ());
        code.aload ().setParam (0);
        code.putfield ().setField (SM, StateManager.class);
        code.aload ().setThis ();
        code.constant ().setValue (PersistenceCapable.LOAD_REQUIRED);
        code.putfield ().setField (FLAGS, byte.class);
        code.vreturn ();
        finish (code);

        // jdoReplaceFlags
        code = method ("jdoReplaceFlags", void.class, NO_ARGS);
        // Flags change only through the state manager; without one this is a no-op.
        loadSM (code);
        none = code.ifnull ();
        code.aload ().setThis ();
        loadSM (code);
        code.aload ().setThis ();
        code.invokeinterface ().setMethod (StateManager.class,
            "replacingFlags", byte.class, new Class[]{ PC });
        code.putfield ().setField (FLAGS, byte.class);
        none.setTarget (code.vreturn ());
        finish (code);

        // jdoMakeDirty
        code = method ("jdoMakeDirty", void.class, new Class[]{
            String.class });
        loadSM (code);
        none = code.ifnull ();
        loadSM (code);
        code.aload ().setThis ();
        code.aload ().setParam (0);
        code.invokeinterface ().setMethod (StateManager.class, "makeDirty",
            void.class, new Class[]{ PC, String.class });
        none.setTarget (code.vreturn ());
        finish (code);

        askSM ("jdoGetPersistenceManager", "getPersistenceManager",
            PersistenceManager.class);
        askSM ("jdoGetObjectId", "getObjectId", Object.class);
        askSM ("jdoGetTransactionalObjectId", "getTransactionalObjectId",
            Object.class);
        askSM ("jdoGetVersion", "getVersion", Object.class);
        askSM ("jdoIsDirty", "isDirty", boolean.class);
        askSM ("jdoIsTransactional", "isTransactional", boolean.class);
        askSM ("jdoIsPersistent", "isPersistent", boolean.class);
        askSM ("jdoIsNew", "isNew", boolean.class);
        askSM ("jdoIsDeleted", "isDeleted", boolean.class);
        // Always false in enhanced classes.
        code = method ("jdoIsDetached", boolean.class, NO_ARGS);
        code.constant ().setValue (false);
        code.ireturn ();
        finish (code);

        loopFields ("jdoProvideFields", "jdoProvideField");
        loopFields ("jdoReplaceFields", "jdoReplaceField");
    }

    /**
     * A method returning the state manager's answer about this instance,
     * or null / false without a state manager.
     */
    private void askSM (String name, String smName, Class type) {
        Code code = method (name, type, NO_ARGS);
        loadSM (code);
        JumpInstruction has = code.ifnonnull ();
        if (type == boolean.class)
            code.constant ().setValue (false);
        else
            code.constant ().setNull ();
        code.xreturn ().setType (type);
        has.setTarget (loadSM (code));
        code.aload ().setThis ();
        code.invokeinterface ().setMethod (StateManager.class, smName, type,
            new Class[]{ PC });
        code.xreturn ().setType (type);
        finish (code);
    }

    /**
     * A method calling the given single-field method for each index of
     * its int array.
     */
    private void loopFields (String name, String single) {
        Code code = method (name, void.class, new Class[]{ int[].class });
        code.constant ().setValue (0);
        // Local 2 is the loop index, after this and the array in slots 0 and 1; an empty array
        // returns at once.
        code.istore ().setLocal (2);
        Instruction loop = code.iload ().setLocal (2);
        code.aload ().setParam (0);
        code.arraylength ();
        JumpInstruction end = code.ificmpge ();
        code.aload ().setThis ();
        code.aload ().setParam (0);
        code.iload ().setLocal (2);
        code.iaload ();
        code.invokevirtual ().setMethod (single, void.class, new Class[]{
            int.class });
        code.iinc ().setIncrement (1).setLocal (2);
        code.go2 ().setTarget (loop);
        end.setTarget (code.vreturn ());
        finish (code);
    }

    /**
     * The static jdoGet and jdoSet accessors of each managed field.
     */
    private void addFieldAccessors () {
        for (int i = 0; i < _fields.length; i++) {
            FieldMetaData fmd = _fields[i];
            Class type = fmd.getDeclaredType ();
            int index = _base + i;
            // The accessor keeps the field's visibility, so any code that could reach the field
            // can reach the accessor.
            int access = _pc.getDeclaredField (fmd.getName ()).
                getAccessFlags () & (Modifier.PUBLIC | Modifier.PROTECTED
                | Modifier.PRIVATE);

            if (isReadMediated (fmd)) {
                BCMethod m = _pc.declareMethod ("jdoGet" + fmd.getName (),
                    type.getName (), new String[]{ _pc.getName () });
                m.setAccessFlags (access | Modifier.STATIC | Modifier.FINAL);
                Code code = m.getCode (true);
                code.aload ().setParam (0);
                code.getfield ().setField (SM, StateManager.class);
                // Read directly when there is no state manager or the field is loaded. Otherwise
                // the state manager supplies the value, given the current one.
                JumpInstruction direct1 = code.ifnull ();
                code.aload ().setParam (0);
                code.getfield ().setField (SM, StateManager.class);
                code.aload ().setParam (0);
                code.constant ().setValue (index);
                code.invokeinterface ().setMethod (StateManager.class,
                    "isLoaded", boolean.class, PC_INT);
                JumpInstruction direct2 = code.ifne ();
                code.aload ().setParam (0);
                code.getfield ().setField (SM, StateManager.class);
                code.aload ().setParam (0);
                code.constant ().setValue (index);
                code.aload ().setParam (0);
                code.getfield ().setField (fmd.getName (), type);
                code.invokeinterface ().setMethod (StateManager.class, "get"
                    + kind (type) + "Field", smType (type), new Class[]{ PC,
                    int.class, smType (type) });
                // The state manager returns Object for references other than String, so a cast
                // restores the field type.
                cast (code, type);
                code.xreturn ().setType (type);
                Instruction direct = code.aload ().setParam (0);
                direct1.setTarget (direct);
                direct2.setTarget (direct);
                code.getfield ().setField (fmd.getName (), type);
                code.xreturn ().setType (type);
                finish (code);
            }

            BCMethod m = _pc.declareMethod ("jdoSet" + fmd.getName (),
                "void", new String[]{ _pc.getName (), type.getName () });
            m.setAccessFlags (access | Modifier.STATIC | Modifier.FINAL);
            Code code = m.getCode (true);
            code.aload ().setParam (0);
            code.getfield ().setField (SM, StateManager.class);
            // Without a state manager the value is stored directly. With one, the old and new
            // values go to setXxxField and the manager stores the result.
            JumpInstruction mediate = code.ifnonnull ();
            code.aload ().setParam (0);
            code.xload ().setParam (1).setType (type);
            code.putfield ().setField (fmd.getName (), type);
            code.vreturn ();
            mediate.setTarget (code.aload ().setParam (0));
            code.getfield ().setField (SM, StateManager.class);
            code.aload ().setParam (0);
            code.constant ().setValue (index);
            code.aload ().setParam (0);
            code.getfield ().setField (fmd.getName (), type);
            code.xload ().setParam (1).setType (type);
            code.invokeinterface ().setMethod (StateManager.class, "set"
                + kind (type) + "Field", void.class, new Class[]{ PC,
                int.class, smType (type), smType (type) });
            code.vreturn ();
            finish (code);
        }
    }

    /**
     * jdoProvideField, jdoReplaceField, jdoCopyField and jdoCopyFields;
     * indexes of other classes go to the superclass.
     */
    private void addProvideReplaceCopy () {
        Code provide = method ("jdoProvideField", void.class, new Class[]{
            int.class });
        Code replace = method ("jdoReplaceField", void.class, new Class[]{
            int.class });
        BCMethod m = _pc.declareMethod ("jdoCopyField", "void",
            new String[]{ _pc.getName (), "int" });
        m.makeProtected ();
        Code copy = m.getCode (true);

        // Pending ificmpne jumps for provide, replace and copy in turn, so entry k belongs to
        // method k % 3. retarget links each one to the next test in the same method.
        List jumps = new ArrayList ();
        for (int i = 0; i < _fields.length; i++) {
            Class type = _fields[i].getDeclaredType ();
            String name = _fields[i].getName ();
            Code[] codes = { provide, replace, copy };
            for (int j = 0; j < codes.length; j++) {
                Code code = codes[j];
                // jdoCopyField takes the index as parameter 1, after the source instance.
                retarget (jumps, j, code.iload ().setParam ((j == 2) ? 1 : 0));
                // Absolute index: a class with _base 3 tests 3, 4, ... in declaration order.
                code.constant ().setValue (_base + i);
                jumps.add (code.ificmpne ());
                if (j == 0) {
                    loadSM (code);
                    code.aload ().setThis ();
                    code.iload ().setParam (0);
                    code.aload ().setThis ();
                    code.getfield ().setField (name, type);
                    code.invokeinterface ().setMethod (StateManager.class,
                        "provided" + kind (type) + "Field", void.class,
                        new Class[]{ PC, int.class, smType (type) });
                } else if (j == 1) {
                    code.aload ().setThis ();
                    loadSM (code);
                    code.aload ().setThis ();
                    code.iload ().setParam (0);
                    code.invokeinterface ().setMethod (StateManager.class,
                        "replacing" + kind (type) + "Field", smType (type),
                        PC_INT);
                    cast (code, type);
                    code.putfield ().setField (name, type);
                } else {
                    // Copies straight from the other instance's field, without the state manager.
                    code.aload ().setThis ();
                    code.aload ().setParam (0);
                    code.getfield ().setField (name, type);
                    code.putfield ().setField (name, type);
                }
                code.vreturn ();
            }
        }

        String[] names = { "jdoProvideField", "jdoReplaceField",
            "jdoCopyField" };
        Code[] codes = { provide, replace, copy };
        for (int j = 0; j < codes.length; j++) {
            Code code = codes[j];
            // Indexes matching no field throw in least-derived classes and are passed to the
            // superclass otherwise.
            if (_super == null) {
                retarget (jumps, j, code.anew ().setType
                    (IllegalArgumentException.class));
                code.dup ();
                code.invokespecial ().setMethod
                    (IllegalArgumentException.class, "<init>", void.class,
                    NO_ARGS);
                code.athrow ();
            } else {
                retarget (jumps, j, code.aload ().setThis ());
                if (j == 2)
                    code.aload ().setParam (0);
                code.iload ().setParam ((j == 2) ? 1 : 0);
                code.invokespecial ().setMethod (_super.getName (), names[j],
                    "void", (j == 2) ? new String[]{ _super.getName (), "int" }
                    : new String[]{ "int" });
                code.vreturn ();
            }
            finish (code);
        }

        // jdoCopyFields
        Code code = method ("jdoCopyFields", void.class, new Class[]{
            Object.class, int[].class });
        // The cast rejects other classes. The copy then requires the same state manager in both
        // instances and throws IllegalArgumentException otherwise.
        code.aload ().setParam (0);
        code.checkcast ().setType (_pc);
        // Local 3 holds the cast source and local 4 the loop index.
        code.astore ().setLocal (3);
        loadSM (code);
        code.aload ().setLocal (3);
        code.getfield ().setField (SM, StateManager.class);
        JumpInstruction same = code.ifacmpeq ();
        code.anew ().setType (IllegalArgumentException.class);
        code.dup ();
        code.invokespecial ().setMethod (IllegalArgumentException.class,
            "<init>", void.class, NO_ARGS);
        code.athrow ();
        same.setTarget (code.constant ().setValue (0));
        code.istore ().setLocal (4);
        Instruction loop = code.iload ().setLocal (4);
        code.aload ().setParam (1);
        code.arraylength ();
        JumpInstruction end = code.ificmpge ();
        code.aload ().setThis ();
        code.aload ().setLocal (3);
        code.aload ().setParam (1);
        code.iload ().setLocal (4);
        code.iaload ();
        code.invokevirtual ().setMethod ("jdoCopyField", "void",
            new String[]{ _pc.getName (), "int" });
        code.iinc ().setIncrement (1).setLocal (4);
        code.go2 ().setTarget (loop);
        end.setTarget (code.vreturn ());
        finish (code);
    }

    /**
     * Point the pending jumps of the given method (every third entry from
     * <code>offset</code>) at the given instruction.
     */
    private static void retarget (List jumps, int offset, Instruction target) {
        // Entries already retargeted are nulled, so later calls touch only jumps that are still
        // open.
        for (int i = offset; i < jumps.size (); i += 3)
            if (jumps.get (i) != null) {
                ((JumpInstruction) jumps.get (i)).setTarget (target);
                jumps.set (i, null);
            }
    }

    /**
     * jdoNewInstance with and without an object id.
     */
    private void addNewInstance (boolean ctor) {
        for (int args = 1; args <= 2; args++) {
            Code code = method ("jdoNewInstance", PC, (args == 1)
                ? new Class[]{ StateManager.class }
                : new Class[]{ StateManager.class, Object.class });
            // Without an instantiable constructor, both variants throw JDOFatalInternalException.
            if (!ctor) {
                code.anew ().setType (JDOFatalInternalException.class);
                code.dup ();
                code.invokespecial ().setMethod (JDOFatalInternalException.
                    class, "<init>", void.class, NO_ARGS);
                code.athrow ();
                finish (code);
                continue;
            }
            code.anew ().setType (_pc);
            code.dup ();
            // The flags and state manager are stored directly, without calling
            // jdoReplaceStateManager.
            code.invokespecial ().setMethod ("<init>", void.class, NO_ARGS);
            code.astore ().setLocal (3);
            code.aload ().setLocal (3);
            code.constant ().setValue (PersistenceCapable.LOAD_REQUIRED);
            code.putfield ().setField (FLAGS, byte.class);
            code.aload ().setLocal (3);
            code.aload ().setParam (0);
            code.putfield ().setField (SM, StateManager.class);
            // Key fields are copied from the id only for application identity with an id class.
            if (args == 2 && _meta.getIdentityType ()
                == ClassMetaData.ID_APPLICATION
                && _meta.getObjectIdClass () != null) {
                code.aload ().setLocal (3);
                code.aload ().setParam (1);
                code.invokevirtual ().setMethod ("jdoCopyKeyFieldsFromObjectId",
                    void.class, new Class[]{ Object.class });
            }
            code.aload ().setLocal (3);
            code.areturn ();
            finish (code);
        }
    }

    /**
     * The object id methods: real ones in classes declaring primary key
     * fields, empty ones in other least-derived classes.
     */
    private void addIdentityMethods () {
        // Indexes into _fields, not absolute field numbers.
        List pks = new ArrayList ();
        for (int i = 0; i < _fields.length; i++)
            if (_fields[i].isPrimaryKey ())
                pks.add (new Integer (i));
        boolean app = _meta.getIdentityType () == ClassMetaData.ID_APPLICATION
            && _meta.getObjectIdClass () != null;
        // Without key fields here, subclasses rely on the inherited methods, and a least-derived
        // class gets versions that return null and copy nothing.
        if (!app || pks.isEmpty ()) {
            if (_super != null)
                return;
            app = false;
        }
        Class oid = (app) ? _meta.getObjectIdClass () : null;
        boolean single = app && _meta.isSingleFieldIdentity ();

        // jdoNewObjectIdInstance ()
        Code code = method ("jdoNewObjectIdInstance", Object.class, NO_ARGS);
        if (!app) {
            code.constant ().setNull ();
        } else if (single) {
            // A single field id is built from the class and the first key field as a String.
            FieldMetaData pk = _fields[((Integer) pks.get (0)).intValue ()];
            code.anew ().setType (oid);
            code.dup ();
            code.constant ().setValue (_pc);
            code.aload ().setThis ();
            code.getfield ().setField (pk.getName (), pk.getDeclaredType ());
            // byte and short widen to String.valueOf(int), other primitives use their own
            // overload, and references use valueOf(Object).
            code.invokestatic ().setMethod (String.class, "valueOf",
                String.class, new Class[]{ valueOfType (pk.
                getDeclaredType ()) });
            code.invokespecial ().setMethod (oid, "<init>", void.class,
                new Class[]{ Class.class, String.class });
        } else {
            code.anew ().setType (oid);
            code.dup ();
            code.invokespecial ().setMethod (oid, "<init>", void.class,
                NO_ARGS);
            // Local 1 holds the new id while the key fields are copied into it.
            code.astore ().setLocal (1);
            code.aload ().setThis ();
            code.aload ().setLocal (1);
            code.invokevirtual ().setMethod ("jdoCopyKeyFieldsToObjectId",
                void.class, new Class[]{ Object.class });
            code.aload ().setLocal (1);
        }
        code.areturn ();
        finish (code);

        // jdoNewObjectIdInstance (Object)
        code = method ("jdoNewObjectIdInstance", Object.class, new Class[]{
            Object.class });
        if (!app)
            code.constant ().setNull ();
        else {
            code.anew ().setType (oid);
            code.dup ();
            if (single)
                code.constant ().setValue (_pc);
            code.aload ().setParam (0);
            // The argument must be a String. The id class needs a (String) constructor, or a
            // (Class, String) one for single field ids.
            code.checkcast ().setType (String.class);
            code.invokespecial ().setMethod (oid, "<init>", void.class,
                (single) ? new Class[]{ Class.class, String.class }
                : new Class[]{ String.class });
        }
        code.areturn ();
        finish (code);

        // the key field copies; single field ids are immutable
        Code to = method ("jdoCopyKeyFieldsToObjectId", void.class,
            new Class[]{ Object.class });
        // Only application identity gets jdoCopyKeyFieldsFromObjectId(Object), and it is declared
        // protected.
        Code from = (app) ? method ("jdoCopyKeyFieldsFromObjectId",
            void.class, new Class[]{ Object.class }) : null;
        if (from != null)
            from.getMethod ().makeProtected ();
        Code supply = method ("jdoCopyKeyFieldsToObjectId", void.class,
            new Class[]{ PersistenceCapable.ObjectIdFieldSupplier.class,
            Object.class });
        Code consume = method ("jdoCopyKeyFieldsFromObjectId", void.class,
            new Class[]{ PersistenceCapable.ObjectIdFieldConsumer.class,
            Object.class });
        // Runs only for application identity. Single field ids feed only the from and consume
        // methods.
        for (int i = 0; app && i < pks.size (); i++) {
            int idx = ((Integer) pks.get (i)).intValue ();
            FieldMetaData pk = _fields[idx];
            Class type = pk.getDeclaredType ();
            if (single) {
                from.aload ().setThis ();
                // getKey's return type decides the store method; a long key uses storeLongField.
                keyOf (from, oid, 0);
                from.putfield ().setField (pk.getName (), type);
                consume.aload ().setParam (0);
                consume.constant ().setValue (_base + idx);
                Class key = keyOf (consume, oid, 1);
                consume.invokeinterface ().setMethod (PersistenceCapable.
                    ObjectIdFieldConsumer.class, "store" + kind (key)
                    + "Field", void.class, new Class[]{ int.class,
                    smType (key) });
                continue;
            }
            // The id class must have a public field named like the key field; its type may differ
            // from the key field's type.
            Class oidType = oidField (oid, pk.getName ());
            to.aload ().setParam (0);
            to.checkcast ().setType (oid);
            to.aload ().setThis ();
            to.getfield ().setField (pk.getName (), type);
            to.putfield ().setField (oid, pk.getName (), oidType);

            from.aload ().setThis ();
            from.aload ().setParam (0);
            from.checkcast ().setType (oid);
            from.getfield ().setField (oid, pk.getName (), oidType);
            from.putfield ().setField (pk.getName (), type);

            supply.aload ().setParam (1);
            supply.checkcast ().setType (oid);
            supply.aload ().setParam (0);
            supply.constant ().setValue (_base + idx);
            supply.invokeinterface ().setMethod (PersistenceCapable.
                ObjectIdFieldSupplier.class, "fetch" + kind (oidType)
                + "Field", smType (oidType), new Class[]{ int.class });
            cast (supply, oidType);
            supply.putfield ().setField (oid, pk.getName (), oidType);

            consume.aload ().setParam (0);
            consume.constant ().setValue (_base + idx);
            consume.aload ().setParam (1);
            consume.checkcast ().setType (oid);
            consume.getfield ().setField (oid, pk.getName (), oidType);
            consume.invokeinterface ().setMethod (PersistenceCapable.
                ObjectIdFieldConsumer.class, "store" + kind (oidType)
                + "Field", void.class, new Class[]{ int.class,
                smType (oidType) });
        }
        Code[] codes = (from == null) ? new Code[]{ to, supply, consume }
            : new Code[]{ to, from, supply, consume };
        // In subclasses, after this class's key fields, the call goes on to the superclass version
        // so inherited key fields are copied too.
        for (int i = 0; i < codes.length; i++) {
            if (_super != null) {
                BCMethod m = codes[i].getMethod ();
                codes[i].aload ().setThis ();
                // Every parameter of these methods is a reference, so aload fits each one.
                for (int j = 0; j < m.getParamNames ().length; j++)
                    codes[i].aload ().setParam (j);
                codes[i].invokespecial ().setMethod (_super.getName (),
                    m.getName (), "void", m.getParamNames ());
            }
            codes[i].vreturn ();
            finish (codes[i]);
        }
    }

    /**
     * Push the key of the single field id in the given parameter.
     */
    private static Class keyOf (Code code, Class oid, int param) {
        // The id class's public no-args getKey decides the pushed type; a missing getKey is a user
        // error.
        Class key;
        try {
            key = oid.getMethod ("getKey", (Class[]) null).getReturnType ();
        } catch (NoSuchMethodException nsme) {
            throw new UserException (nsme.toString ());
        }
        code.aload ().setParam (param);
        code.checkcast ().setType (oid);
        code.invokevirtual ().setMethod (oid, "getKey", key, NO_ARGS);
        return key;
    }

    private Class oidField (Class oid, String name) {
        try {
            return oid.getField (name).getType ();
        } catch (NoSuchFieldException nsfe) {
            throw new UserException (_loc.get ("no-oid-field", oid, name));
        }
    }

    /**
     * Register the class with the JDO helper from its static initializer.
     */
    private void addRegistration (boolean ctor) {
        BCMethod reg = _pc.declareMethod ("jdoRegister", void.class, NO_ARGS);
        reg.makePrivate ();
        reg.setStatic (true);
        Code code = reg.getCode (true);
        // Arguments to registerClass, in order: class, field names, field types, field flags,
        // persistent superclass or null, and an instance or null.
        code.constant ().setValue (_pc);
        newArray (code, String.class);
        for (int i = 0; i < _fields.length; i++) {
            code.dup ();
            code.constant ().setValue (i);
            code.constant ().setValue (_fields[i].getName ());
            code.aastore ();
        }
        newArray (code, Class.class);
        for (int i = 0; i < _fields.length; i++) {
            code.dup ();
            code.constant ().setValue (i);
            Class type = _fields[i].getDeclaredType ();
            // Primitive types are pushed through the wrapper's TYPE field, for example
            // Integer.TYPE for int.
            if (type.isPrimitive ())
                code.getstatic ().setField (wrapper (type), "TYPE",
                    Class.class);
            else
                code.constant ().setValue (type);
            code.aastore ();
        }
        code.constant ().setValue (_fields.length);
        code.newarray ().setType (byte.class);
        for (int i = 0; i < _fields.length; i++) {
            code.dup ();
            code.constant ().setValue (i);
            // Pushed as an int; bastore narrows it back to a byte.
            code.constant ().setValue ((int) _fields[i].getFieldFlag ());
            code.bastore ();
        }
        if (_super == null)
            code.constant ().setNull ();
        else
            code.constant ().setValue (_super);
        // The registered instance is built with the no-args constructor while the class
        // initializes.
        if (ctor) {
            code.anew ().setType (_pc);
            code.dup ();
            code.invokespecial ().setMethod ("<init>", void.class, NO_ARGS);
        } else
            code.constant ().setNull ();
        code.invokestatic ().setMethod (JDOImplHelper.class, "registerClass",
            void.class, new Class[]{ Class.class, String[].class,
            Class[].class, byte[].class, Class.class, PC });
        code.vreturn ();
        finish (code);

        // An existing static initializer gets the call before each return; otherwise a new
        // initializer only registers the class.
        BCMethod clinit = _pc.getDeclaredMethod ("<clinit>");
        if (clinit == null) {
            clinit = _pc.declareMethod ("<clinit>", void.class, NO_ARGS);
            clinit.setStatic (true);
            code = clinit.getCode (true);
            code.invokestatic ().setMethod ("jdoRegister", void.class, NO_ARGS);
            code.vreturn ();
            finish (code);
            return;
        }
        code = clinit.getCode (true);
        Instruction[] insns = code.getInstructions ();
        // Each RETURN gets its own call, so every path out of the initializer registers the class.
        for (int i = 0; i < insns.length; i++) {
            if (insns[i].getOpcode () != Constants.RETURN)
                continue;
            code.before (insns[i]);
            Instruction call = code.invokestatic ().setMethod ("jdoRegister",
                void.class, NO_ARGS);
            // Jumps that targeted the return now land on the call, so no path skips registration.
            Instruction[] all = code.getInstructions ();
            for (int j = 0; j < all.length; j++)
                if (all[j] instanceof JumpInstruction)
                    ((JumpInstruction) all[j]).replaceTarget (insns[i], call);
        }
        finish (code);
    }

    private void newArray (Code code, Class type) {
        code.constant ().setValue (_fields.length);
        code.anewarray ().setType (type);
    }

    private Code method (String name, Class ret, Class[] params) {
        BCMethod m = _pc.declareMethod (name, ret, params);
        m.makePublic ();
        return m.getCode (true);
    }

    /**
     * Returns the first instruction so that jumps can target it.
     */
    private static Instruction loadSM (Code code) {
        Instruction ins = code.aload ().setThis ();
        code.getfield ().setField (SM, StateManager.class);
        return ins;
    }

    /**
     * Call only once a method's code is complete.
     */
    private static void finish (Code code) {
        code.calculateMaxStack ();
        code.calculateMaxLocals ();
    }

    private static void cast (Code code, Class type) {
        // Object and String already come back with their own type, so they need no cast.
        if (!type.isPrimitive () && type != Object.class
            && type != String.class)
            code.checkcast ().setType (type);
    }

    /**
     * The type name the state manager methods use for the given type.
     */
    private static String kind (Class type) {
        // int gives Int, boolean gives Boolean, String gives String, and every other reference
        // gives Object.
        if (type == String.class)
            return "String";
        if (!type.isPrimitive ())
            return "Object";
        String name = type.getName ();
        if (type == int.class)
            return "Int";
        return Character.toUpperCase (name.charAt (0)) + name.substring (1);
    }

    /**
     * The state manager passes primitives and String as themselves and all other types as Object.
     */
    private static Class smType (Class type) {
        return (type.isPrimitive () || type == String.class) ? type
            : Object.class;
    }

    private static Class valueOfType (Class type) {
        if (type == byte.class || type == short.class)
            return int.class;
        return (type.isPrimitive ()) ? type : Object.class;
    }

    private static Class wrapper (Class type) {
        Class[] prims = { boolean.class, byte.class, char.class,
            double.class, float.class, int.class, long.class, short.class };
        Class[] wraps = { Boolean.class, Byte.class, Character.class,
            Double.class, Float.class, Integer.class, Long.class, Short.class };
        for (int i = 0; i < prims.length; i++)
            if (prims[i] == type)
                return wraps[i];
        // Non-primitive types are returned unchanged.
        return type;
    }

    /**
     * Enhance the classes named by the arguments (class names, class or
     * source files, or metadata documents).
     *
     * @param repos the metadata to use, or null for a new repository
     * @param dir the directory to write to, or null to write back to
     * the class files
     * @param writer writes the classes instead, if given
     * @param tmpClassLoader whether to load the classes in a temporary
     * class loader rather than in <code>loader</code> itself
     */
    public static boolean run (JDOConfiguration conf, String[] args,
        JDOMetaDataRepository repos, File dir, ClassLoader loader,
        BytecodeWriter writer, boolean addDefaultConstructor,
        boolean tmpClassLoader) throws IOException {
        // No arguments means nothing to do; main then prints the usage.
        if (args == null || args.length == 0)
            return false;
        if (loader == null)
            loader = conf.getClassResolverInstance ().getClassLoader
                (JDOEnhancer.class, null);
        // Classes are defined in the temporary loader, not in the caller's loader, before
        // enhancement.
        if (tmpClassLoader)
            loader = new TemporaryClassLoader (loader);
        if (repos == null)
            repos = new JDOMetaDataRepositoryImpl (conf);
        Log log = conf.getLog ("kodo.Enhance");

        ClassArgParser cap = new ClassArgParser ();
        cap.setClassLoader (loader);
        cap.setEntityResolver (new JDOEntityResolver ());
        Project project = new Project ();
        for (int i = 0; i < args.length; i++) {
            Class[] classes = cap.parseClasses (args[i]);
            for (int j = 0; j < classes.length; j++) {
                ClassMetaData meta = repos.getMetaData (classes[j], loader,
                    true);
                // For example, a.b.C becomes a/b/C.class.
                String rsrc = classes[j].getName ().replace ('.', '/')
                    + ".class";
                URL url = loader.getResource (rsrc);
                if (url == null)
                    throw new IOException (_loc.get ("no-class-file",
                        classes[j]));
                BCClass bc;
                // File URLs load from the file itself, which bc.write() overwrites when neither a
                // writer nor a dir is given; other URLs are read from a stream.
                if ("file".equals (url.getProtocol ()))
                    bc = project.loadClass (new File (URI.create
                        (url.toString ())), loader);
                else {
                    InputStream in = url.openStream ();
                    bc = project.loadClass (in, loader);
                    in.close ();
                }

                JDOEnhancer enhancer = new JDOEnhancer (bc, meta);
                enhancer.setAddDefaultConstructor (addDefaultConstructor);
                String name = classes[j].getName ();
                // Already enhanced classes are logged and not written.
                if (!enhancer.run ()) {
                    log.info (_loc.get ("enhance-skip", name));
                    continue;
                }
                log.info (_loc.get ("enhance-done", name));
                if (writer != null)
                    writer.write (bc);
                else if (dir != null) {
                    // The package path is recreated under dir, giving dir/a/b/C.class.
                    File file = new File (dir, rsrc);
                    file.getParentFile ().mkdirs ();
                    bc.write (file);
                } else
                    bc.write ();
            }
        }
        return true;
    }

    /**
     * Enhance the classes named on the command line; <code>-d</code> names
     * the output directory.
     */
    public static void main (String[] args) throws IOException {
        Options opts = new Options ();
        args = opts.setFromCmdLine (args);
        String dir = opts.removeProperty ("directory", "d", null);
        JDOConfiguration conf = new JDOConfigurationImpl ();
        try {
            // No repository, the default loader, default constructors added, and a temporary class
            // loader.
            if (!run (conf, args, null, (dir == null) ? null : new File (dir),
                null, null, true, true))
                System.err.println (_loc.get ("enhance-usage"));
        } finally {
            conf.close ();
        }
    }

    /**
     * Loads the classes it can find as resources itself, so that they are
     * not defined in the parent.
     */
    private static class TemporaryClassLoader
        extends ClassLoader {

        public TemporaryClassLoader (ClassLoader parent) {
            super (parent);
        }

        /**
         * Child-first: the parent is used only for java and javax classes, classes with no class
         * file resource, and failures.
         */
        protected synchronized Class loadClass (String name, boolean resolve)
            throws ClassNotFoundException {
            Class cls = findLoadedClass (name);
            // The VM refuses to define java classes outside the bootstrap loader.
            if (cls == null && (name.startsWith ("java.")
                || name.startsWith ("javax.")))
                cls = getParent ().loadClass (name);
            if (cls == null) {
                InputStream in = getParent ().getResourceAsStream
                    (name.replace ('.', '/') + ".class");
                if (in == null)
                    return getParent ().loadClass (name);
                try {
                    byte[] bytes = new Project ().loadClass (in).
                        toByteArray ();
                    cls = defineClass (name, bytes, 0, bytes.length);
                } catch (RuntimeException re) {
                    return getParent ().loadClass (name);
                } finally {
                    try {
                        in.close ();
                    } catch (IOException ioe) {
                    }
                }
            }
            if (resolve)
                resolveClass (cls);
            return cls;
        }
    }
}
