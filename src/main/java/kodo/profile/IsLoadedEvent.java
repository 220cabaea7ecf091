/*
 * Profiling event that carries an IsLoadedInfo set once in the constructor; its text form puts
 * "IsLoaded: " before the info's own text.
 */
package kodo.profile;

import com.belridex.profile.ProfilingEnvironment;
import com.belridex.profile.ProfilingEvent;

public class IsLoadedEvent extends ProfilingEvent {
    private IsLoadedInfo _info;

    public IsLoadedEvent (ProfilingEnvironment pe, IsLoadedInfo info) {
        super (pe);
        _info = info;
    }

    public IsLoadedInfo getIsLoadedInfo () {
        return _info;
    }

    /**
     * A null info makes this throw NullPointerException.
     */
    public String toString () {
    return new StringBuffer ().append  ("IsLoaded: ").append
            (_info.toString ()).toString ();
    }
}
