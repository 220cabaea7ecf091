/*
 * Declares the horizontal class mapping type as a NoneEditor variant, supplying its type name
 * along with a localized label and description.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import kodo.jdbc.ide.meta.NoneEditor;

import serp.util.Localizer;

public class HorizontalClassEditor
    extends NoneEditor
{
    private static final Localizer _loc = Localizer.forPackage
	((HorizontalClassEditor.horizontalClassEditorClass == null) ? (horizontalClassEditorClass = classForName ("kodo.jdbc.ide.meta.map.HorizontalClassEditor")) : HorizontalClassEditor.horizontalClassEditorClass);
    private static final SLabel _label = SLabel.get(_loc,
	"horizontalclass");

    public String getMappingType()
    {
	// The type name horizontal identifies this mapping, while the label and description come from
	// the horizontalclass and horizontalclass-desc message keys.
	return "horizontal";
    }

    public String getLabel()
    {
	return _loc.get("horizontalclass");
    }

    public String getTypeDescription()
    {
	return _loc.get("horizontalclass-desc");
    }

    static Class horizontalClassEditorClass;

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
