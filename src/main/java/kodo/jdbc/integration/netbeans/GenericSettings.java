package kodo.jdbc.integration.netbeans;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.IntValue;
import com.belridex.conf.Value;

import org.openide.options.SystemOption;

import serp.util.Localizer;

/**
 * Base of the settings that {@link SubSettingsHelper} generates for one
 * group of configuration properties. The generated getters and setters read
 * and write the properties of {@link KodoSettings}' configuration through
 * the static methods here.
 */
public class GenericSettings
    extends SystemOption {

    private static Localizer _loc = Localizer.forPackage
        (GenericSettings.class);

    private final String _type;
    private final boolean _expert;

    /**
     * @param type the property type of the group
     * @param expert whether the group holds the expert properties
     */
    protected GenericSettings (String type, boolean expert) {
        _type = type;
        _expert = expert;
    }

    public String displayName () {
        // Expert groups get their own name, so they stay apart from the plain group of the same
        // type.
        return (_expert) ? _loc.get ("options-expert-name", _type) : _type;
    }

    protected static String getStringProperty (String prop) {
        return getValue (prop).getString ();
    }

    /**
     * Set the property; a blank value or "null" unsets it.
     */
    protected static void setStringProperty (String prop, String val) {
        Value value = getValue (prop);
        // The old value is read before the change so the notice can carry both values.
        String old = value.getString ();
        // Cleaned first, so a blank or "null" unsets; the notice reports the stored value, not the
        // raw input.
        value.setString (KodoSettings.cleanValue (val));
        KodoSettings.notifySubOptionChange (prop, old, value.getString ());
    }

    protected static int getIntProperty (String prop) {
        return ((IntValue) getValue (prop)).get ();
    }

    protected static void setIntProperty (String prop, int val) {
        // The cast fails if the property is not an int value; the same holds for the boolean
        // accessors.
        IntValue value = (IntValue) getValue (prop);
        int old = value.get ();
        value.set (val);
        KodoSettings.notifySubOptionChange (prop, old, val);
    }

    protected static boolean getBooleanProperty (String prop) {
        return ((BooleanValue) getValue (prop)).get ();
    }

    protected static void setBooleanProperty (String prop, boolean val) {
        BooleanValue value = (BooleanValue) getValue (prop);
        boolean old = value.get ();
        value.set (val);
        KodoSettings.notifySubOptionChange (prop, old, val);
    }

    private static Value getValue (String prop) {
        // Every accessor reads and writes the mutable configuration of KodoSettings.
        return KodoSettings.getMutableConfiguration ().getValue (prop);
    }
}
