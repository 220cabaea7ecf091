package kodo.util;

import java.io.ObjectStreamException;
import java.sql.Timestamp;

import kodo.runtime.KodoStateManager;

/**
 * Proxy for {@link Timestamp}: reports changes to its owner.
 */
public class ProxyTimestamp
    extends Timestamp
    implements Proxy
{
    private transient KodoStateManager _sm = null;
    private transient int _field = -1;

    /**
     * Timestamp has no no-argument constructor; this starts at the current time until a time is
     * set.
     */
    public ProxyTimestamp() {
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
     * getTime carries only milliseconds, so the nanos are copied after construction, replacing the
     * fractional second the constructor derived.
     */
    public Object copy(Object orig) {
        Timestamp copy = new Timestamp(((Timestamp) orig).getTime());
        copy.setNanos(((Timestamp) orig).getNanos());
        return copy;
    }

    public void setTime(long time) {
        Proxies.dirty(this);
        super.setTime(time);
    }

    /**
     * Nanos are separate state from the milliseconds, so changing them also dirties the owner.
     */
    public void setNanos(int nanos) {
        Proxies.dirty(this);
        super.setNanos(nanos);
    }

    protected Object writeReplace()
        throws ObjectStreamException {
        return copy(this);
    }
}
