package kodo.xmlstore;

/**
 * Reads and writes the files of the XML data store of a configuration,
 * which creates it on first request.
 */
public class XMLFileHandler {

    private final XMLConfiguration _conf;

    /**
     * Keeps the configuration whose store files this handler reads and writes.
     */
    public XMLFileHandler (XMLConfiguration conf) {
        _conf = conf;
    }
}
