// Stand-in of the JBuilder OpenTools API (host IDE, not served): a step of the build.
package com.borland.primetime.build;

public abstract class BuildTask
{
    /**
     * Run the step; false stops the build.
     */
    public abstract boolean build (BuildProcess process);
}
