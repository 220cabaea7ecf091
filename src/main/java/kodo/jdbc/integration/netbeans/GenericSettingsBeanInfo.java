package kodo.jdbc.integration.netbeans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the bean infos that {@link SubSettingsHelper} generates: it
 * describes the configuration properties of one group, which the bean
 * class of the same name without "BeanInfo" gets and sets.
 */
public class GenericSettingsBeanInfo
    extends SimpleBeanInfo {

    private final String _type;
    private final boolean _expert;

    /**
     * @param type the property type of the group
     * @param expert whether the group holds the expert properties
     */
    protected GenericSettingsBeanInfo (String type, boolean expert) {
        _type = type;
        _expert = expert;
    }

    public PropertyDescriptor[] getPropertyDescriptors () {
        // The bean is this class's name without BeanInfo, e.g. a.FooBeanInfo describes a.Foo.
        String name = getClass ().getName ();
        try {
            // Loaded without initializing, through the loader of this class.
            Class bean = Class.forName (name.substring (0, name.length ()
                - "BeanInfo".length ()), false, getClass ().getClassLoader ());
            PropertyDescriptor[] all = KodoSettings.getMutableConfiguration ().
                getPropertyDescriptors ();
            List pds = new ArrayList ();
            for (int i = 0; i < all.length; i++) {
                // Keeps only properties whose expert flag and property type match this group.
                if (all[i].isExpert () != _expert
                    || !_type.equals (all[i].getValue ("propertyType")))
                    continue;
                // Rebuilt against the bean so its own getters and setters are used; throws if the
                // bean lacks them.
                PropertyDescriptor pd = new PropertyDescriptor
                    (all[i].getName (), bean);
                pd.setDisplayName (all[i].getDisplayName ());
                pd.setShortDescription (all[i].getShortDescription ());
                pd.setExpert (_expert);
                pds.add (pd);
            }
            return (PropertyDescriptor[]) pds.toArray
                (new PropertyDescriptor[pds.size ()]);
        } catch (ClassNotFoundException cnfe) {
            // Either failure means a generated class does not match the configuration; only the
            // message is kept.
            throw new IllegalStateException (cnfe.toString ());
        } catch (IntrospectionException ie) {
            throw new IllegalStateException (ie.toString ());
        }
    }
}
