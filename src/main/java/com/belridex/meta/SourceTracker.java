package com.belridex.meta;

import java.io.File;

/**
 * An object whose definition was read from a source file.
 */
public interface SourceTracker {

    /**
     * The file the object was read from, or null if unknown.
     */
    public File getSourceFile ();

    /**
     * A name for the object to use in messages.
     */
    public String getTrackedResourceName ();
}
