// Stand-in of the JBuilder OpenTools API (host IDE, not served): a setting of the user, kept by the host for the session.
package com.borland.primetime.properties;

import java.util.HashMap;
import java.util.Map;

public class GlobalProperty
{
    private static final Map _values = new HashMap ();

    private final String _key;
    private final String _default;

    public GlobalProperty (String category, String name, String defaultValue)
    {
        _key = category + "/" + name;
        _default = defaultValue;
    }

    public String getValue ()
    {
        synchronized (_values)
        {
            return _values.containsKey (_key) ? (String) _values.get (_key)
                : _default;
        }
    }

    public void setValue (String value)
    {
        synchronized (_values)
        {
            _values.put (_key, value);
        }
    }
}
