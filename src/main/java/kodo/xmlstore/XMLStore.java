package kodo.xmlstore;

/**
 * The XML data store of a configuration, shared by all its persistence
 * managers; the configuration creates it on first request.
 */
public class XMLStore {

    private final XMLConfiguration _conf;

    /**
     * Keeps the configuration that created and shares this store.
     */
    public XMLStore (XMLConfiguration conf) {
        _conf = conf;
    }
}
