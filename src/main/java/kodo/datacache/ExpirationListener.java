package kodo.datacache;

/**
 * Notified when a cache entry is removed or expires.
 */
public interface ExpirationListener
{
    /**
     * Called for both removal and expiration; isExpired tells them apart.
     */
    public void onExpire (ExpirationEvent event);
}
