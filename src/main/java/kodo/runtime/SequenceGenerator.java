package kodo.runtime;

/**
 * Strategy interface representing a database sequence.
 */
public interface SequenceGenerator {

    /**
     * Return the next value for this sequence as a generic numeric object.
     */
    public Number getNext ();

    /**
     * Return the next value for this sequence.
     */
    public long next ();

    /**
     * Set the number of instances this generator should be ready to serve.
     *
     * @return false if this strategy does not support a cache of values,
     * otherwise true
     */
    public boolean ensureCapacity (int additional);
}
