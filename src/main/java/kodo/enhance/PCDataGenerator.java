package kodo.enhance;

/**
 * Base of the generators of the data structures that hold the field
 * values of persistent instances (see {@link DynamicStorage}); the remote
 * object streams keep a reference to one.
 */
public class PCDataGenerator {
}
