package kodo.util;

/**
 * Marker interface for LRS proxies.
 */
public interface LRSProxy
    extends Proxy
{
}
