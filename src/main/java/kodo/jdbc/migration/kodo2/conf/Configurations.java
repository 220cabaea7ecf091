package kodo.jdbc.migration.kodo2.conf;

import java.util.Map;

/**
 * Helpers of the old configuration.
 */
class Configurations {

    /**
     * Look up the given JNDI name.
     */
    static Object lookup (String name) {
        // Hands the lookup to the shared configuration helper.
        return com.belridex.conf.Configurations.lookup (name);
    }

    /**
     * Parse a string <code>a=b, c=d</code> into a map.
     */
    static Map parseOptions (String opts) {
        // Hands parsing to the shared configuration helper.
        return com.belridex.conf.Configurations.parseProperties (opts);
    }
}
