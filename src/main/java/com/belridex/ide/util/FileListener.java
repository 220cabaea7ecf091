package com.belridex.ide.util;

import java.io.File;

/**
 * Listens to changes in {@link File} objects.
 */
public interface FileListener
{
    /**
     * Called when a file changes.
     */
    public void fileEvent(File f);
}
