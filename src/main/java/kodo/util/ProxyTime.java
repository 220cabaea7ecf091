package kodo.util;

import java.io.ObjectStreamException;
import java.sql.Time;

import kodo.runtime.KodoStateManager;

/**
 * Proxy for {@link Time}: reports changes to its owner.
 */
public class ProxyTime
    extends Time
    implements Proxy
{
    private transient KodoStateManager _sm = null;
    private transient int _field = -1;

    /**
     * Time has no no-argument constructor; this starts at the current time until a time is set.
     */
    public ProxyTime() {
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
     * Returns a plain Time with the same milliseconds and no owner.
     */
    public Object copy(Object orig) {
        return new Time(((Time) orig).getTime());
    }

    /**
     * Only time-part setters are overridden: Time rejects year, month and day setters.
     */
    public void setTime(long time) {
        Proxies.dirty(this);
        super.setTime(time);
    }

    public void setHours(int hours) {
        Proxies.dirty(this);
        super.setHours(hours);
    }

    public void setMinutes(int minutes) {
        Proxies.dirty(this);
        super.setMinutes(minutes);
    }

    public void setSeconds(int seconds) {
        Proxies.dirty(this);
        super.setSeconds(seconds);
    }

    /**
     * Serialized as a plain Time, so a deserialized value is no longer a proxy.
     */
    protected Object writeReplace()
        throws ObjectStreamException {
        return copy(this);
    }
}
