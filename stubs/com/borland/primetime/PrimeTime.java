// Stand-in of the JBuilder OpenTools API (host IDE, not served): the host's start-up settings.
package com.borland.primetime;

public class PrimeTime
{
    /**
     * Whether the host runs verbose (system property primetime.verbose).
     */
    public static boolean isVerbose ()
    {
        return Boolean.getBoolean ("primetime.verbose");
    }
}
