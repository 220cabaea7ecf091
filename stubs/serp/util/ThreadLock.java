// Small working stand-in for the serp.util.ThreadLock utility (not served in
// any available serp version): a re-entrant lock with lock and unlock.
package serp.util;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock that the thread holding it may take again.
 */
public class ThreadLock
    extends ReentrantLock
{
}
