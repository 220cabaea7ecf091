/*
 * Registers the JDBC-specific capability flags and named bundles with the inherited capability
 * registry; each flag defined here is a single bit, so a bundle is the bitwise OR of its flags.
 */
package kodo.jdbc.conf;

import kodo.conf.JDOCapabilities;

/**
 * Additional JDBC-specific capabilities.
 *
 * @nojavadoc
 */
public class JDBCCapabilities
    extends JDOCapabilities
{

    /**
     * These four constants are distinct single bits, so each can be ORed into a bundle mask
     * without overlapping the others.
     */
    public static final int BATCH = 128;
    public static final int CUSTOM_DICT = 1024;
    public static final int ENTERPRISE_DICT = 2048;
    public static final int CUSTOM_MAPPING = 4096;

    public JDBCCapabilities ()
    {
        // register the JDBC-specific capabilities
        addCapability (BATCH, "Statement Batching");
        addCapability (CUSTOM_DICT, "Custom DBDictionaries");
        addCapability (ENTERPRISE_DICT, "Enterprise Databases");
        addCapability (CUSTOM_MAPPING, "Custom Mappings");

        int liteRuntime = 0x28;
        addBundle ("Lite Runtime", liteRuntime);
        addBundle ("Lite", liteRuntime | 0x200);
        // Builds on the lite mask; for example 0x28 | 0x4 | 1024 | 2048 gives 3116.
        int stdRuntime = liteRuntime | 0x4 | CUSTOM_DICT | ENTERPRISE_DICT;
        addBundle ("Standard Runtime", stdRuntime);
        // Each non-runtime bundle is its runtime mask with 0x200 also set.
        addBundle ("Standard", stdRuntime | 0x200);
        int entRuntime = stdRuntime | 0x2 | 0x100 | 0x2000000 | 0x40;
        addBundle ("Enterprise Runtime", entRuntime);
        addBundle ("Enterprise", entRuntime | 0x200);
        addBundle ("Standard Evaluation", stdRuntime
            | 0x10 | 0x200);
        addBundle ("Enterprise Evaluation", entRuntime
            | 0x10 | 0x200);
    }
}
