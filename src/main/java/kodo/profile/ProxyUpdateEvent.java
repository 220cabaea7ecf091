/*
 * Profiling event that wraps a ProxyUpdateInfo supplied at construction; toString puts
 * "ProxyUpdate: " before the info's own text, so the info must not be null when printed.
 */
package kodo.profile;

import com.belridex.profile.ProfilingEnvironment;
import com.belridex.profile.ProfilingEvent;

public class ProxyUpdateEvent extends ProfilingEvent {

    private ProxyUpdateInfo _info;

    public ProxyUpdateEvent (ProfilingEnvironment pe, ProxyUpdateInfo info) {
        super (pe);
        _info = info;
    }

    public ProxyUpdateInfo getProxyUpdateInfo () {
        return _info;
    }

    public String toString () {
    return new StringBuffer ().append  ("ProxyUpdate: ").append
            (_info.toString ()).toString ();
    }
}
