/*
 * Selects a sequence factory plugin from a property string, accepting short aliases and defaulting
 * to the first alias.
 */
package kodo.jdbc.conf;

import com.belridex.conf.PluginValue;

/**
 * Class for selecting a SequenceFactory based on a property string.
 *
 * @nojavadoc
 */
public class SequenceFactoryValue
    extends PluginValue
{
    /**
     * Entries alternate alias then class name, so index 0 is an alias and index 1 is its class,
     * which the constructor relies on.
     */
    private static String[] ALIASES = {
        "db", "kodo.jdbc.schema.DBSequenceFactory",
        "db-class", "kodo.jdbc.schema.ClassDBSequenceFactory",
        "native", "kodo.jdbc.schema.ClassSequenceFactory",
        "sjvm", "kodo.jdbc.schema.SimpleSequenceFactory",
    };

    public SequenceFactoryValue(String prop)
    {
        super(prop);
        setAliases(ALIASES);
        setDefault(ALIASES[0]);
        setClassName(ALIASES[1]);
    }
}
