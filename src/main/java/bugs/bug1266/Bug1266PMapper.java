package bugs.bug1266;

import java.util.HashMap;
import java.util.Map;

public class Bug1266PMapper
{
    private String name;
    private Map props;

    /**
     * JDO needs a no-argument constructor to create instances when loading; application code uses
     * the named one.
     */
    private Bug1266PMapper(){}

    public Bug1266PMapper(String name)
    {
	this.name = name;
        props = new HashMap();
    }

    public String getName()
    {
	return name;
    }

    public void addProp(String name, Bug1266Prop val)
    {
	props.put(name, val);
    }

    public Bug1266Prop getProp(String name)
    {
	// Returns null when nothing is stored under name; the tests assert on that.
	Bug1266Prop p = (Bug1266Prop)props.get(name);
	return p;
    }
}
