package com.belridex.apache.commons.collections;

public interface Predicate
{
    /**
     * Returns true when object passes the test this predicate defines.
     */
    boolean evaluate(Object object);
}
