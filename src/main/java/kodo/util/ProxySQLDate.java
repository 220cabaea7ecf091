package kodo.util;

import java.io.ObjectStreamException;
import java.sql.Date;

import kodo.runtime.KodoStateManager;

/**
 * Proxy for {@link Date java.sql.Date}: reports changes to its owner.
 */
public class ProxySQLDate
    extends Date
    implements Proxy
{
    private transient KodoStateManager _sm = null;
    private transient int _field = -1;

    /**
     * java.sql.Date has no no-argument constructor; this starts at the current time until a time
     * is set.
     */
    public ProxySQLDate() {
        super(System.currentTimeMillis());
    }

    public void setOwner(KodoStateManager sm, int field) {
        _sm = sm;
        _field = field;
    }

    public KodoStateManager getOwner() {
        return _sm;
    }

    public int getOwnerField() {
        return _field;
    }

    public ChangeTracker getChangeTracker() {
        return null;
    }

    /**
     * Returns a plain java.sql.Date with the same milliseconds and no owner.
     */
    public Object copy(Object orig) {
        return new Date(((Date) orig).getTime());
    }

    /**
     * Only date-part setters are overridden: java.sql.Date rejects hour, minute and second
     * setters.
     */
    public void setTime(long time) {
        Proxies.dirty(this);
        super.setTime(time);
    }

    public void setYear(int year) {
        Proxies.dirty(this);
        super.setYear(year);
    }

    public void setMonth(int month) {
        Proxies.dirty(this);
        super.setMonth(month);
    }

    public void setDate(int date) {
        Proxies.dirty(this);
        super.setDate(date);
    }

    /**
     * Serialized as a plain java.sql.Date, so a deserialized value is no longer a proxy.
     */
    protected Object writeReplace()
        throws ObjectStreamException {
        return copy(this);
    }
}
