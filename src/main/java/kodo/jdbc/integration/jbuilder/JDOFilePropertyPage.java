/*
 * Shows the class metadata parsed from one metadata file as a property page: a combo box lists one
 * editor panel per class, and a scroll area shows the panel that is selected. readProperties
 * builds the UI by parsing the file through the factory's node, filling the combo and then wiring
 * the selection listener. writeProperties copies every panel's values back into the shared
 * repository and serializes it with the current configuration. isPageValid runs each panel's
 * validation before the page is accepted. The repository and combo box are shared between these
 * paths, so writing and validating depend on readProperties having run.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.properties.PropertyPage;
import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.Validator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import kodo.jdbc.ide.meta.ClassMetaDataPanel;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataSerializer;

import serp.util.Localizer;

/**
 * Class that displays JDO metadata within the JBuilder IDE.
 */
public class JDOFilePropertyPage
    extends PropertyPage
    implements ItemListener, DirtyListener {
    
    private static final Localizer _loc = Localizer.forPackage(JDOFilePropertyPage.class);

    /**
     * Supplies the metadata file node that is parsed on each read.
     */
    private final JDOFilePageFactory  factory;
    /**
     * Holds ClassMetaDataPanel items in the order the repository returned its metadata.
     */
    private JComboBox                 _box;
    /**
     * Single-cell GridLayout container whose only child is the selected panel's component.
     */
    private JPanel                    _editor;
    /**
     * Stays null on the first read if parsing fails, which leaves the combo empty.
     */
    private JDOMetaDataRepository     _repos;


    public JDOFilePropertyPage(JDOFilePageFactory factory) {
        super(new GridBagLayout());
        this.factory = factory;
    }

    /**
     * Create and add UI components.
     */
    private void initProperties () {
        // Handed to the parser to resolve the described classes.
        JBClassLoader loader = new JBClassLoader();

        // A parse failure is reported in a dialog, but the UI is still built, so the page opens
        // with an empty combo.
        try {
            _repos = factory.getJDOFileNode().parse(loader);
        }
        catch (Exception e) {
            ExceptionPanel.showErrorDialog (null,
                    _loc.get("jdo-prop-errorread"), e);
        }

        // The same constraints object is reused for both rows; the combo gets row 0, spans the
        // full width and grows only horizontally.
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.insets    = new Insets(5, 10, 5, 10);
        gbc.gridx     = 0;
        gbc.gridy     = 0;
        gbc.weightx   = 1.0;
        gbc.weighty   = 0.0;
        gbc.anchor    = GridBagConstraints.CENTER;
        gbc.fill      = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        // Add a combo box with one entry per class metadata
        // defined in the file
        _box = new XComboBox(new DefaultComboBoxModel());
        _box.setBorder(BorderFactory.createTitledBorder(_loc.get("jdo-prop-choose")));
        _box.setEditable(false);

        add(_box, gbc);
        // The next row gets weighty 1.0, so the scroll area takes all extra vertical space.
        gbc.gridy++;
        gbc.weightx   = 1.0;
        gbc.weighty   = 1.0;
        gbc.anchor    = GridBagConstraints.CENTER;
        gbc.fill      = GridBagConstraints.BOTH;
        gbc.gridheight = 4;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // This later assignment wins over the 4; 0 equals GridBagConstraints.REMAINDER, so the
        // scroll area takes the rest of the column.
        gbc.gridheight = 0;

        // Create main panel holding the selected class editor
        _editor = new XPanel (new GridLayout (1, 1));
        JScrollPane scroll = new XScrollPane (_editor, JScrollPane.
            VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.
            HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setPreferredSize(new Dimension (500, 350));
        _editor.setBorder(null);

        add(scroll, gbc);
        // Items are added before the listener is registered, so filling the combo triggers no
        // checkBox calls.
        initializeValues ();
        // listen for selection changes
        _box.addItemListener(this);

        // Shows the item the combo model selected on its own when the first panel was added.
        checkBox();
    }

    /**
     * Add fields based on the metadata.
     */
    private void initializeValues () {
        // With no repository, the combo stays empty.
        if (_repos == null)
            return;
        ClassMetaData[] metas = _repos.getMetaDatas();

        for (int i = 0; i < metas.length; i++) {
            // Each panel is given the class loader of its own described class.
            ClassMetaDataPanel panel = new ClassMetaDataPanel (
                metas[i], metas[i].getDescribedType().getClassLoader ());
            _box.addItem(panel);
            // dirtyChanged has an empty body, so these notifications have no effect on the page.
            panel.addDirtyListener(this);
        }
    }
    
    ///////////////////////
    // Messages from super
    ///////////////////////
    
    public void readProperties () {
        // The UI is built on read, and each call adds its components to this page.
        initProperties ();
    }

    public void writeProperties() {
        try {
            // Panels push their edits into their ClassMetaData first, so the serialized repository
            // holds the edited values.
            for(int i = 0; i < _box.getItemCount(); i++) {
                ((ClassMetaDataPanel)_box.getItemAt(i)).setValues();
            }

            // An exception from any setValues call or from serialization ends in the error dialog,
            // and the remaining steps are skipped.
            JDOMetaDataSerializer ser = new JDOMetaDataSerializer
                (ConfigurationPage.getConfiguration());
            ser.addMetaDatas (_repos);
            ser.serialize();
        } catch (Exception e) {
            ExceptionPanel.showErrorDialog (null,
                    _loc.get("jdo-prop-errorsave"), e);
        }
    }

    ///////////////////////
    // UI stuff
    ///////////////////////

    private void checkBox () {
        // The selection is null when the combo is empty; the editor is then left as it is.
        ClassMetaDataPanel meta = (ClassMetaDataPanel)_box.getSelectedItem();
        
        if(meta != null) {
            JComponent c = meta.getComponent();
            // Swaps the single child, then revalidates and repaints so the new component is laid
            // out and drawn.
            _editor.removeAll();
            _editor.add(c);
            _editor.revalidate();
            _editor.repaint();
        }
    }

    public HelpTopic getHelpTopic() {
        return KodoTools.getHelpTopic("jbuilder_metadata");
    }

    public boolean isPageValid() {
        int i;
        // The superclass check runs first.
        if (!super.isPageValid()) {
            return false;
        }

        // Panels are validated in combo order; the first one that fails shows a dialog naming that
        // panel and returns false, so later panels are not checked.
        for (i = 0; i < _box.getItemCount(); i++) {
            ClassMetaDataPanel panel = (ClassMetaDataPanel)_box
                .getItemAt(i);

            try {
                panel.doValidation();
            } catch (Validator.ValidationException ve) {
                ExceptionPanel.showErrorDialog (null, _loc.get ("jdo-prop-validation", 
                    panel), ve);
                return false;
            }
        }

        return true;
    }

    ///////////////////////
    // Listener methods
    ///////////////////////

    public void itemStateChanged(ItemEvent ie) {
        // Both the deselect and select events for one change land here; checkBox only reads the
        // current selection, so the second call just shows the same component again.
        checkBox();
    }
    
    public void dirtyChanged (Dirty dirty) {}
}
