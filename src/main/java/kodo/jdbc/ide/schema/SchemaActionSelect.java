/*
 * A labelled combo of schema actions built on ComboValueComponent. getValues supplies code and
 * label pairs for add, refresh, build, retain and drop, plus "none" when allowNone is set, and
 * labels and descriptions come from localized keys. selectActionByDialog places a new instance in
 * an OK/Cancel option pane and returns the chosen code, or null when the dialog is cancelled or
 * closed.
 */
package kodo.jdbc.ide.schema;

import com.belridex.ide.ui.ComboValueComponent;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import serp.util.Localizer;

/**
 * A vending {@link ComboValueComponent} for schema actions.
 */
public class SchemaActionSelect
    extends ComboValueComponent
{
    private static final Localizer _loc = Localizer.forPackage
        (SchemaActionSelect.class);

    public static final String ACTION_NONE = "none";

    /**
     * When true, getValues also offers ACTION_NONE as a choice.
     */
    private boolean _allowNone;

    public SchemaActionSelect ()
    {
        // No default action, and the "none" choice is left out.
        this (null, false);
    }

    public SchemaActionSelect (String defaultAction, boolean allowNone)
    {
        super (defaultAction);
        _allowNone = allowNone;
    }

    ///////////////////////
    // ComboValueComponent
    ///////////////////////

    protected String getLabel ()
    {
        return _loc.get ("actionselect-label");
    }

    protected String getDescription (String label)
    {
        // The key is built from the given string; "drop" looks up "actionselect-drop-desc".
        return _loc.get ("actionselect-" + label + "-desc");
    }

    protected Object[][] getValues ()
    {
        Collection vals = new LinkedList ();
        vals.add (new Object[] { "add",
            _loc.get ("actionselect-add") });
        vals.add (new Object[] { "refresh",
            _loc.get ("actionselect-refresh") });
        vals.add (new Object[] { "build",
            _loc.get ("actionselect-build") });
        vals.add (new Object[] { "retain",
            _loc.get ("actionselect-retain") });
        vals.add (new Object[] { "drop",
            _loc.get ("actionselect-drop") });
        if (_allowNone)
            vals.add (new Object[] { ACTION_NONE,
                _loc.get ("actionselect-none") });
        // Each row is {code, label}, in the order added, with "none" last when it is allowed.
        return (Object[][]) vals.toArray (new Object[0][]);
    }

    public String getSchemaAction ()
    {
        return getCodeValue ();
    }

    /**
     * Pop up a dialog asking the user to select a schema action,
     * using the given value as the default.
     */
    public static String selectActionByDialog (Component owner,
        String defaultAction, boolean allowNone)
    {
        SchemaActionSelect sel = new SchemaActionSelect (defaultAction,
            allowNone);
        JOptionPane pane = new JOptionPane (sel.getComponent (),
            JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        // The dialog from createDialog is modal, so show blocks until the user answers.
        pane.createDialog (owner, _loc.get ("actionselect-title")).show ();
        Object val = pane.getValue ();
        // getValue is null when the dialog is closed without a button, and it equals CANCEL_OPTION
        // on Cancel; both give null.
        if (val == null || new Integer (JOptionPane.CANCEL_OPTION).equals
            (val))
            return null;
        return sel.getSchemaAction ();
    }

    public static void main (String[] args)
    {
        System.out.println ("Action :---> " + 
            selectActionByDialog (null, "drop", true));
        System.exit (0);
    }
}
