package kodo.runtime;

import javax.jdo.Extent;

/**
 * The extents of persistence managers of this product.
 */
public interface KodoExtent
    extends Extent {
}
