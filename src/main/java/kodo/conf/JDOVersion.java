package kodo.conf;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The version and release date of this build.
 */
public class JDOVersion {

    private static final String VERSION_ID = "kodojdo-3.4.1-20060530-1724";

    /**
     * The release date of this build, which licenses' maintenance
     * expiration dates are checked against.
     */
    public static final Date RELEASE_DATE = new GregorianCalendar
        (2006, Calendar.MAY, 30).getTime();

    /**
     * The version id.
     */
    public String toString() {
        // The id is fixed in this class; every instance returns the same string.
        return VERSION_ID;
    }
}
