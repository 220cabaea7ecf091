package kodo.xmlstore;

import kodo.runtime.SequenceGenerator;

/**
 * Sequence generator for the XML store that generates IDs based on the
 * system time.
 *
 */
public class TimeSeededSequenceGenerator
    implements SequenceGenerator {

    /**
     * Each instance starts at its creation time in milliseconds, so a later instance can repeat
     * ids if an earlier one drew more ids than milliseconds passed.
     */
    private long _id = System.currentTimeMillis();

    public boolean ensureCapacity(int size) {
        return true;
    }

    public Number getNext() {
        return new Long(next());
    }

    public synchronized long next() {
        // Synchronized so two callers never receive the same value from one instance.
        return _id++;
    }
}
