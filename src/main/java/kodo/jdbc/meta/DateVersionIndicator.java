package kodo.jdbc.meta;

import java.util.Date;

/**
 * Version indicator that keeps the time of the last change in a timestamp
 * column.
 */
public class DateVersionIndicator
    extends ColumnVersionIndicator {

    public static final String TYPE = "version-date";

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return 14;
    }

    /**
     * The current time, or a millisecond after the given version if that
     * is not earlier.
     */
    protected Object getNextVersion(Object version) {
        long now = System.currentTimeMillis();
        // Keeps versions strictly increasing when two changes fall in the same millisecond or the
        // clock goes back. A version at 1000 with now at 1000 gives 1001.
        if (version != null && ((Date) version).getTime() >= now)
            now = ((Date) version).getTime() + 1;
        return new Date(now);
    }

    protected boolean needsRefresh(Object current, Object next) {
        // A null next never needs a refresh. When next is set, a null current always does.
        return next != null && (current == null
            || ((Date) next).after((Date) current));
    }
}
