package kodo.jdbc.meta;

/**
 * Test class with application identity whose key comes from a sequence.
 */
public class MapTicket {

    public long id;
}
