package kodo.jdbc.integration.netbeans;

/**
 * Persistent class mapped by the mapping tool actions.
 */
public class NbMapped {

    /**
     * Public fields of two types, mapped to the table NBMAPPED.
     */
    public String name;
    public int count;
}
