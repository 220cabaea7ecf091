package kodo.conf;

import com.belridex.conf.IntValue;

/**
 * An eager fetch mode: <code>none</code> (0), <code>join</code> (1) or
 * <code>parallel</code> (2).
 */
public class FetchModeValue
    extends IntValue
{
    public static final String EAGER_JOIN = "join";
    public static final String EAGER_PARALLEL = "parallel";

    public FetchModeValue(String prop) {
        super(prop);
        // Each name is paired with the number stored, so "join" and "1" set the same value.
        setAliases(new String[]{
            "none", String.valueOf(0),
            EAGER_JOIN, String.valueOf(1),
            EAGER_PARALLEL, String.valueOf(2),
        });
    }
}
