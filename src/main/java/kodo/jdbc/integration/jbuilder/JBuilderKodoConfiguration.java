package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.properties.PropertyGroup;
import com.borland.primetime.properties.PropertyPageFactory;

/**
 * The plug-in's property group: the Kodo configuration page, and the
 * metadata page of .jdo files.
 */
public class JBuilderKodoConfiguration
    implements PropertyGroup {

    /**
     * Nothing to do: the global properties are made when the configuration
     * is first asked for.
     */
    public void initializeProperties () {
    }

    /**
     * Only the Kodo topic and .jdo nodes get a page; any other topic gets null. Each call makes a
     * new factory.
     */
    public PropertyPageFactory getPageFactory (Object topic) {
        if (KodoTools.KODO_PROPERTY_TOPIC.equals (topic))
            return new ConfigurationPageFactory ();
        if (topic instanceof JDOFileNode)
            return new JDOFilePageFactory ((JDOFileNode) topic);
        return null;
    }
}
