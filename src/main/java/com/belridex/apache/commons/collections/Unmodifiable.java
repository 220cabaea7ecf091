package com.belridex.apache.commons.collections;

/**
 * Marker with no methods; implementing classes declare themselves unmodifiable.
 */
public interface Unmodifiable {
}
