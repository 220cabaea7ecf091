package kodo.jdbc.meta;

/**
 * Version indicator that counts versions up from 1 in an integer column.
 */
public class NumberVersionIndicator
    extends ColumnVersionIndicator {

    public static final String TYPE = "version-number";

    public String getMappingType() {
        return TYPE;
    }

    protected int getDataStoreTypeCode() {
        return 5;
    }

    /**
     * The first version is 1 and each later one is one more, as in 7 to 8; any Number is read
     * through its int value.
     */
    protected Object getNextVersion(Object version) {
        return new Integer((version == null) ? 1
            : ((Number) version).intValue() + 1);
    }

    /**
     * Refresh only when the next version is strictly newer; a null next version never refreshes,
     * and a null current one always does when a next one exists.
     */
    protected boolean needsRefresh(Object current, Object next) {
        return next != null && (current == null
            || ((Number) next).intValue() > ((Number) current).intValue());
    }
}
