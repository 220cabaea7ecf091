package kodo.meta;

import java.util.Collection;

/**
 * Interface for objects that have comments attached. 
 * This type does not support mutation of its comments.
 */
public interface Commentable {

    /**
     * Return the comments for this metadata.
     */
    public Collection getComments();
}
