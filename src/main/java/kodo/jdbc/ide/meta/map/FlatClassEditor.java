/*
 * Declares the flat class mapping type as a NoneEditor variant, supplying its type name along with
 * a localized label and description.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import kodo.jdbc.ide.meta.NoneEditor;

import serp.util.Localizer;

public class FlatClassEditor
    extends NoneEditor
{
    private static final Localizer _loc = Localizer.forPackage
	((FlatClassEditor.flatClassEditorClass == null) ? (flatClassEditorClass = classForName ("kodo.jdbc.ide.meta.map.FlatClassEditor")) : FlatClassEditor.flatClassEditorClass);
    private static final SLabel _label = SLabel.get(_loc,
	"flatclass");

    public String getMappingType()
    {
	// The type name flat identifies this mapping, while the label and description come from the
	// flatclass and flatclass-desc message keys.
	return "flat";
    }

    public String getLabel()
    {
	return _loc.get("flatclass");
    }

    public String getTypeDescription()
    {
	return _loc.get("flatclass-desc");
    }

    static Class flatClassEditorClass;

        /**
         * Looks up a class by name for the Localizer field, rethrowing a missing class as
         * NoClassDefFoundError.
         */
        static Class classForName(String className)
        {
                try {
                        return Class.forName (className);
                }
                catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError (e.getMessage());
                }
        }

}
