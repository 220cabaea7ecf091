// Small working stand-in for the serp.util.Maps utility (not served in any
// available serp version).
package serp.util;

import java.util.Collections;
import java.util.Map;

/**
 * Map utilities.
 */
public class Maps
{
    public static final Map EMPTY_MAP = Collections.EMPTY_MAP;
}
