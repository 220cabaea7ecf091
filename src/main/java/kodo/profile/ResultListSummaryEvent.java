/*
 * Profiling event holding a ResultListSummaryInfo that is set once at construction and read
 * through its getter; its text form is "ResultListSummary: " followed by the info's own text.
 */
package kodo.profile;

import com.belridex.profile.ProfilingEnvironment;
import com.belridex.profile.ProfilingEvent;

public class ResultListSummaryEvent extends ProfilingEvent {

    private ResultListSummaryInfo _info;

    public ResultListSummaryEvent (ProfilingEnvironment pe,
                                   ResultListSummaryInfo  info) {
        super (pe);
        _info = info;
    }

    public ResultListSummaryInfo getResultListSummaryInfo () {
        return _info;
    }

    /**
     * Throws NullPointerException if the event was built with a null info.
     */
    public String toString () {
        return new StringBuffer ().append
            ("ResultListSummary: ").append
            (_info.toString ()).toString ();
    }
}
