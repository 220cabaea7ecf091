package com.belridex.meta;

import java.io.File;

import serp.util.Localizer;

/**
 * Helpers for {@link SourceTracker}s.
 */
public class SourceTrackers {

    private static final Localizer _loc = Localizer.forPackage
        (SourceTrackers.class);

    /**
     * A message naming where the given objects were defined, or an empty
     * string if no source is known.
     */
    public static String getSourceLocationMessage (SourceTracker[] trackers) {
        StringBuffer buf = new StringBuffer ();
        for (int i = 0; i < trackers.length; i++) {
            // Null entries and trackers without a known file are skipped, so an array of only
            // those gives an empty string.
            File file = (trackers[i] == null) ? null
                : trackers[i].getSourceFile ();
            if (file == null)
                continue;
            if (buf.length () > 0)
                buf.append (", ");
            buf.append (trackers[i].getTrackedResourceName ()).append (" (")
                .append (file).append (')');
        }
        // Return a bare empty string rather than a localized message wrapping nothing.
        if (buf.length () == 0)
            return "";
        return _loc.get ("source-locations", buf.toString ());
    }
}
