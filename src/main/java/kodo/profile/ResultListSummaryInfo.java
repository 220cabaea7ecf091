package kodo.profile;

/**
 * Summary of the use of a query result list, reported through a
 * {@link ResultListSummaryEvent}.
 */
public interface ResultListSummaryInfo {
}
