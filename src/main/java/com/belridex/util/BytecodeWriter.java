package com.belridex.util;

import java.io.IOException;

import serp.bytecode.BCClass;

/**
 * Writes a changed class somewhere other than its class file.
 */
public interface BytecodeWriter
{
    /**
     * Called with the changed class instead of writing its class file; I/O failures reach the
     * caller.
     */
    public void write (BCClass type)
        throws IOException;
}
