package com.belridex.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps the streams of a channel, for example to compress them. Both ends
 * must use the same decorators in the same order.
 */
public interface StreamDecorator {

    /**
     * Must undo what the matching output decorator did at the other end.
     */
    public InputStream decorate (InputStream in)
        throws IOException;

    public OutputStream decorate (OutputStream out)
        throws IOException;
}
