package kodo.jdbc.ide.meta.wizard;

import com.belridex.ide.IdeException;
import com.belridex.ide.ui.ClassPicker;
import com.belridex.ide.ui.MultiPane;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XList;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataGenerator;

import serp.util.Localizer;
import serp.util.Maps;

/**
 * <p>Pane used to choose the classes to build metadata for. Metadata is
 * generated as classes are added and dropped as they are removed.</p>
 */
public class ClassChooser
    extends MultiPane.AbstractPane
    implements MultiPane
{
    private static final Localizer _loc = Localizer.forPackage
        (ClassChooser.class);

    private final MultiPane.ValidationAdapter _validation =
        new MultiPane.ValidationAdapter ();
    private final MetaDataWizard _wizard;
    private final JDOMetaDataGenerator _gen;
    private final ClassLoader _loader;
    private final DefaultListModel _metas = new DefaultListModel ();
    private JPanel _panel;

    public ClassChooser (MetaDataWizard wizard, JDOMetaDataGenerator gen,
        ClassLoader loader)
    {
        super (_loc.get ("class-name"), _loc.get ("class-desc"));
        _wizard = wizard;
        _gen = gen;
        _loader = loader;
    }

    public JComponent getComponent ()
    {
        // Built once; later calls return the same panel and the same listeners.
        if (_panel != null)
            return _panel;

        final JList list = new XList (_metas);
        JButton add = new XButton (_loc.get ("class-add"));
        add.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent ae)
            {
                try {
                    // A null result from the picker is handled in addClasses.
                    addClasses (ClassPicker.pickClasses (_panel, _loader));
                } catch (ClassNotFoundException cnfe) {
                    // actionPerformed cannot throw checked exceptions, so the exception is
                    // wrapped.
                    throw new IdeException (cnfe);
                }
            }
        });
        JButton remove = new XButton (_loc.get ("class-remove"));
        remove.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent ae)
            {
                Object[] sel = list.getSelectedValues ();
                for (int i = 0; i < sel.length; i++) {
                    _metas.removeElement (sel[i]);
                    // Removes the entry from the list and its metadata from the wizard together,
                    // so the two stay in step.
                    _wizard.removeMetaData (((Item) sel[i]).meta);
                }
                // Re-validates, because removing the last class makes the pane invalid.
                checkValidation ();
            }
        });

        JPanel buttons = new XPanel (new FlowLayout (FlowLayout.LEFT));
        buttons.add (add);
        buttons.add (remove);
        _panel = new XPanel (new BorderLayout ());
        _panel.add (new XScrollPane (list), BorderLayout.CENTER);
        _panel.add (buttons, BorderLayout.SOUTH);
        return _panel;
    }

    /**
     * Generate metadata for each class not chosen yet.
     */
    private void addClasses (Class[] classes)
    {
        // A null array is treated as empty, but validation still fires.
        for (int i = 0; classes != null && i < classes.length; i++) {
            boolean known = false;
            // A class already listed, compared by identity of the described type, is skipped, so
            // picking it twice generates no second metadata.
            for (int j = 0; !known && j < _metas.size (); j++)
                known = ((Item) _metas.get (j)).meta.getDescribedType ()
                    == classes[i];
            if (known)
                continue;
            Item item = new Item (_gen.generateMetaData (classes[i], false));
            _metas.addElement (item);
            // Each new class goes into both the list and the wizard, matching the remove handler.
            _wizard.addMetaData (item.meta);
        }
        checkValidation ();
    }

    /**
     * Valid once a class is chosen.
     */
    private void checkValidation ()
    {
        _validation.fireValidationEvent (!_metas.isEmpty (), this);
    }

    public void activate (Map args)
    {
        // Fires validation on each activation, so listeners see the current state.
        getComponent ();
        checkValidation ();
    }

    public Map passivate ()
    {
        // Passes no values to later panes.
        return Maps.EMPTY_MAP;
    }

    public void addValidationListener (MultiPane.ValidationListener listener)
    {
        _validation.addValidationListener (listener);
    }

    public void removeValidationListener
        (MultiPane.ValidationListener listener)
    {
        _validation.removeValidationListener (listener);
    }

    /**
     * List entry showing the class name of its metadata.
     */
    private static class Item
    {
        final ClassMetaData meta;

        Item (ClassMetaData meta)
        {
            this.meta = meta;
        }

        public String toString ()
        {
            // The class name is what the list shows.
            return meta.getDescribedType ().getName ();
        }
    }
}
