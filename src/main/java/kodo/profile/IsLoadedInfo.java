package kodo.profile;

/**
 * Details of a check whether a field is loaded, reported through an
 * {@link IsLoadedEvent}.
 */
public interface IsLoadedInfo {
}
