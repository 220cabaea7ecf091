/*
 * Checks that a mapping info carries each attribute the visualization context lists as available
 * for its mapping type, and throws ValidationException naming the first one missing. The static
 * validate method runs the check on a class mapping, its version indicator and its class
 * indicator. For each of these, doValidation(String, MappingInfo) stores the message and info,
 * checks that info, then checks each of its fields in turn, reusing the shared _msg and _info
 * state.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.util.Validator;

import java.util.HashSet;
import java.util.Set;

import kodo.jdbc.ide.meta.ReferenceComponent;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;

import serp.util.Localizer;

public class VisualizationValidator implements Validator {
    private static final Localizer _loc = Localizer
        .forPackage (VisualizationValidator.class);

    private String _msg;
    private MappingInfo _info;
    private VisualizationContext _ctx;

    public VisualizationValidator(VisualizationContext ctx)
    {
        _ctx = ctx;
    }

    public void setMessage(String val)
    {
        _msg = val;
    }

    public void setInfo(MappingInfo info)
    {
        _info = info;
    }

    public void doValidation()
    {
        if (_info == null)
            return;
            
        String[] avail = _ctx.getAvailable(_info.getMappingType(), false);
        // With fewer than two available entries there is nothing to check, and avail[1] below
        // would be out of range.
        if ((avail == null) || (avail.length < 2))
            return;
        
        // prep avails
        Set keys = new HashSet(avail.length);
        for (int i = 0; i < avail.length; i++)
        {
            // A leading "!" is stripped, so flagged entries still count as keys.
            if (avail[i].startsWith("!"))
                keys.add(avail[i].substring(1));
            else
                keys.add(avail[i]);
        }
        Set set = new HashSet();
        String[] names = _info.getAttributeNames();
        for (int i = 0; i < names.length; i++)
            set.add(ReferenceComponent.getAttributeKey(names[i]));

        // the table is of particular interest, check it
        if ("table".equals(avail[1]))
        {
            // When the second available entry is "table", the table attribute is required and
            // ref-column is checked as well.
            if (_info.getAttribute("table") == null)
                throwException("table");
            assertValid("ref-column", keys, set);
        }
        
        String[] checks = new String[] { "element-column", "column", 
            "key-column", "value-column" };
        for (int i = 0; i < checks.length; i++)
            assertValid(checks[i], keys, set);
    }

    private void assertValid(String key, Set keys, Set attrs)
    {
        // A key is required only if it is available and absent from the info's attribute keys; for
        // example, keys {column, key-column} and attributes {column} throw for "key-column".
        if (keys.contains(key) && !attrs.contains(key))
           throwException(key);
    }

    private void throwException(String attribute)
    {
        // Field infos get a message that also names the field.
        if (_info instanceof FieldMappingInfo)
            throw new ValidationException(_loc.get("vvalid-field", 
                _msg, ((FieldMappingInfo) _info).getName(), 
                    attribute));
        throw new ValidationException(_loc.get("vvalid-req", 
            _msg, attribute));
    }

    public void doValidation(String msg, MappingInfo info)
    {
        setMessage(msg);
        setInfo(info);
        doValidation();

        // The first doValidation call already returned early on null; this also skips the field
        // walk.
        if (info == null)
            return;
        FieldMappingInfo[] fields = info.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            setInfo(fields[i]);
            doValidation();
        }
    }

    public static void validate(VisualizationContext ctx, ClassMappingInfo info) 
        throws ValidationException
    {
        // move through the mapping data and ensure that all the required
        // attributes are present for all the defined mappings
        VisualizationValidator v = new VisualizationValidator(ctx);
        v.doValidation(_loc.get("vvalid-cls", info.getClassName()), info);
        v.doValidation(_loc.get("vvalid-lock", info.getClassName()), 
            info.getVersionIndicator());
        v.doValidation(_loc.get("vvalid-clsind", info.getClassName()), 
            info.getClassIndicator());
    }
}
