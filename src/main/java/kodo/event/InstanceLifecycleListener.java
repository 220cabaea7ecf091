package kodo.event;

/**
 * This is a tag interface that all instance lifecycle listeners must
 * implement.
 *
 */
public interface InstanceLifecycleListener {
}
