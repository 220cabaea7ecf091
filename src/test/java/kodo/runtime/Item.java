package kodo.runtime;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Persistent test class written in the form the enhancer gives classes:
 * field access goes through the state manager.
 */
public class Item
    implements PersistenceCapable {

    static {
        JDOImplHelper.registerClass (Item.class,
            new String[]{ "name", "other", "qty", "tags" },
            new Class[]{ String.class, Item.class, int.class, List.class },
            new byte[]{ CHECK_READ | CHECK_WRITE | SERIALIZABLE,
                MEDIATE_READ | MEDIATE_WRITE | SERIALIZABLE,
                CHECK_READ | CHECK_WRITE | SERIALIZABLE,
                CHECK_READ | CHECK_WRITE | SERIALIZABLE }, null, new Item ());
    }

    protected transient StateManager jdoStateManager;
    protected transient byte jdoFlags;
    private String name;
    private Item other;
    private int qty;
    private List tags = new ArrayList ();
    transient Object[] detachState;
    transient String detachOid;

    public Item () {
    }

    public Item (String name, int qty) {
        this.name = name;
        this.qty = qty;
    }

    private boolean read (int field) {
        return jdoStateManager == null || jdoStateManager.isLoaded (this,
            field);
    }

    public String getName () {
        return (read (0)) ? name
            : jdoStateManager.getStringField (this, 0, name);
    }

    public void setName (String val) {
        if (jdoStateManager == null)
            name = val;
        else
            jdoStateManager.setStringField (this, 0, name, val);
    }

    public Item getOther () {
        return (read (1)) ? other
            : (Item) jdoStateManager.getObjectField (this, 1, other);
    }

    public void setOther (Item val) {
        if (jdoStateManager == null)
            other = val;
        else
            jdoStateManager.setObjectField (this, 1, other, val);
    }

    public int getQty () {
        return (read (2)) ? qty : jdoStateManager.getIntField (this, 2, qty);
    }

    public void setQty (int val) {
        if (jdoStateManager == null)
            qty = val;
        else
            jdoStateManager.setIntField (this, 2, qty, val);
    }

    public List getTags () {
        return (read (3)) ? tags
            : (List) jdoStateManager.getObjectField (this, 3, tags);
    }

    public PersistenceManager jdoGetPersistenceManager () {
        return (jdoStateManager == null) ? null
            : jdoStateManager.getPersistenceManager (this);
    }

    public void jdoReplaceStateManager (StateManager sm) {
        jdoStateManager = (jdoStateManager == null) ? sm
            : jdoStateManager.replacingStateManager (this, sm);
    }

    public void jdoProvideField (int field) {
        switch (field) {
            case 0:
                jdoStateManager.providedStringField (this, 0, name);
                break;
            case 1:
                jdoStateManager.providedObjectField (this, 1, other);
                break;
            case 3:
                jdoStateManager.providedObjectField (this, 3, tags);
                break;
            default:
                jdoStateManager.providedIntField (this, 2, qty);
        }
    }

    public void jdoProvideFields (int[] fields) {
        for (int i = 0; i < fields.length; i++)
            jdoProvideField (fields[i]);
    }

    public void jdoReplaceField (int field) {
        switch (field) {
            case 0:
                name = jdoStateManager.replacingStringField (this, 0);
                break;
            case 1:
                other = (Item) jdoStateManager.replacingObjectField (this, 1);
                break;
            case 3:
                tags = (List) jdoStateManager.replacingObjectField (this, 3);
                break;
            default:
                qty = jdoStateManager.replacingIntField (this, 2);
        }
    }

    public void jdoReplaceFields (int[] fields) {
        for (int i = 0; i < fields.length; i++)
            jdoReplaceField (fields[i]);
    }

    public void jdoReplaceFlags () {
        if (jdoStateManager != null)
            jdoFlags = jdoStateManager.replacingFlags (this);
    }

    public void jdoCopyFields (Object pc, int[] fields) {
        Item item = (Item) pc;
        name = item.name;
        other = item.other;
        qty = item.qty;
        tags = item.tags;
    }

    public void jdoMakeDirty (String field) {
        if (jdoStateManager != null)
            jdoStateManager.makeDirty (this, field);
    }

    public Object jdoGetObjectId () {
        return (jdoStateManager == null) ? null
            : jdoStateManager.getObjectId (this);
    }

    public Object jdoGetTransactionalObjectId () {
        return (jdoStateManager == null) ? null
            : jdoStateManager.getTransactionalObjectId (this);
    }

    public Object jdoGetVersion () {
        return (jdoStateManager == null) ? null
            : jdoStateManager.getVersion (this);
    }

    public boolean jdoIsDirty () {
        return jdoStateManager != null && jdoStateManager.isDirty (this);
    }

    public boolean jdoIsTransactional () {
        return jdoStateManager != null
            && jdoStateManager.isTransactional (this);
    }

    public boolean jdoIsPersistent () {
        return jdoStateManager != null && jdoStateManager.isPersistent (this);
    }

    public boolean jdoIsNew () {
        return jdoStateManager != null && jdoStateManager.isNew (this);
    }

    public boolean jdoIsDeleted () {
        return jdoStateManager != null && jdoStateManager.isDeleted (this);
    }

    public boolean jdoIsDetached () {
        return jdoStateManager == null && detachState != null;
    }

    public PersistenceCapable jdoNewInstance (StateManager sm) {
        Item item = new Item ();
        item.jdoFlags = LOAD_REQUIRED;
        item.jdoStateManager = sm;
        return item;
    }

    public PersistenceCapable jdoNewInstance (StateManager sm, Object oid) {
        return jdoNewInstance (sm);
    }

    public Object jdoNewObjectIdInstance () {
        return null;
    }

    public Object jdoNewObjectIdInstance (Object key) {
        return null;
    }

    public void jdoCopyKeyFieldsToObjectId (Object oid) {
    }

    public void jdoCopyKeyFieldsToObjectId (ObjectIdFieldSupplier fs,
        Object oid) {
    }

    public void jdoCopyKeyFieldsFromObjectId (ObjectIdFieldConsumer fc,
        Object oid) {
    }
}
