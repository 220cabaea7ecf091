package com.belridex.apache.commons.collections;

public interface Transformer {
    /**
     * Maps one input object to an output object.
     */
    public Object transform(Object input);
}
