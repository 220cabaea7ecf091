package com.belridex.meta;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Collection;

/**
 * Parser of metadata documents.
 */
public interface MetaDataParser {

    /**
     * The class loader used to find resources and classes.
     */
    public void setClassLoader (ClassLoader loader);

    /**
     * Parse the metadata resources that belong to the given class.
     */
    public void parse (Class cls) throws IOException;

    /**
     * Parse the metadata document in the given file; messages name the file as its source.
     */
    public void parse (File file) throws IOException;

    /**
     * Parse the metadata document read from the given URL.
     */
    public void parse (URL url) throws IOException;

    /**
     * Parse the given document; <code>sourceName</code> names it in
     * messages.
     */
    public void parse (Reader in, String sourceName) throws IOException;

    /**
     * The objects parsed by the last parse.
     */
    public Collection getResults ();

    /**
     * Forget all parsed results and resources.
     */
    public void clear ();
}
