package com.belridex.apache.commons.collections;

import java.util.Map;

import org.apache.commons.collections.MapIterator;

/**
 * A Map that can also hand out a MapIterator over itself.
 */
public interface IterableMap extends Map
{
    MapIterator mapIterator();
}
