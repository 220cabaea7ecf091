package kodo.meta;

import java.util.HashSet;
import java.util.Set;

/**
 * Persistent class of the metadata tests.
 */
public class MetaTarget {

    private String name;
    private int count;
    private Set<String> tags = new HashSet<String>();
    private Enum1 kind;
    private Object other;
    /**
     * Being transient, this field is not managed, so the parser test finds no "cache" field.
     */
    private transient int cache;
}
