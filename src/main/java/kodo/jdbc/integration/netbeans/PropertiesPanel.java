package kodo.jdbc.integration.netbeans;

import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.WizardDescriptor;
import org.openide.loaders.TemplateWizard;
import org.openide.util.HelpCtx;

import serp.util.Localizer;

/**
 * First step of the properties wizard. It collects the target file name and fires a change event
 * on every edit so the wizard can recheck isValid.
 */
public class PropertiesPanel implements WizardDescriptor.Panel, DocumentListener {
  
    private static Localizer _loc =  
        Localizer.forPackage(KodoSettings.class);

    private final JPanel _panel = new XPanel();
    private JTextField _nameField;

    private Set _listeners = Collections.synchronizedSet(new HashSet());

    public PropertiesPanel () {
	initialize ();
    }

    static String getStepName () {
	return _loc.get("properties-panel-step");
    }

    private void initialize () {

	_panel.setName(_loc.get("properties-panel-name"));
	_panel.setLayout(new BorderLayout(20,20));

	JLabel info = new XLabel
            (_loc.get("properties-panel-instruction"));

        _panel.add (info, BorderLayout.NORTH);
	JPanel centerPanel = new XPanel();
	JPanel northPanel = new XPanel();
        JPanel mainPanel = new XPanel();

	centerPanel.setLayout(new BorderLayout());
	northPanel.setLayout(new BorderLayout());
	mainPanel.setLayout(new BorderLayout());


	centerPanel.add (northPanel, BorderLayout.CENTER);
	northPanel.add (mainPanel, BorderLayout.NORTH);

	JLabel nameLabel = new XLabel
            (_loc.get("properties-panel-label"));
	// The field starts with a localized default name, so the panel is valid before the user types
	// anything.
	_nameField = new XTextField
            (_loc.get("properties-panel-default"));
	nameLabel.setLabelFor(_nameField);
	_nameField.setPreferredSize (new Dimension(250, 35));
	// Any edit to the text notifies the wizard listeners.
	_nameField.getDocument().addDocumentListener( this );

	mainPanel.add (nameLabel, BorderLayout.WEST);
	mainPanel.add (_nameField, BorderLayout.CENTER);

	_panel.add (centerPanel, BorderLayout.CENTER);
    }

    // DOCUMENT LISTENER METHODS.

    public void insertUpdate(DocumentEvent e) { fireChangeEvent(); }
    public void changedUpdate(DocumentEvent e) { fireChangeEvent(); }
    public void removeUpdate(DocumentEvent e) { fireChangeEvent(); }

    /** 
      * Gets UI component of this wizard panel. The same component
      * is returned on every call.
      * @return user interface component of this panel
      */
    public Component getComponent() {
        return _panel;
    }

    /** 
      * Provides the wizard panel with the current data, filling the
      * name field from the wizard's stored file name if there is one.
      *
      * @param settings the object representing wizard panel state, obtained
      *    from the <code>TemplateWizard</code> instance
      * @see org.openide.WizardDescriptor.Iterator#readSettings
      */
    public void readSettings(Object settings) {
        if (! (settings instanceof TemplateWizard))
            return;
        TemplateWizard tw = (TemplateWizard)settings;

        if (_nameField != null) {
            String val = (String)tw.getProperty
                (PropertiesIterator.PROP_NAME);

            // With no stored name, the field keeps its current text, which is the default the
            // first time.
            if (val != null) 
                _nameField.setText(val);
        }
    }

    /**
     * Stores the entered file name in the wizard.
     *
     * @param settings the object representing wizard panel state, obtained
     *    from the <code>TemplateWizard</code> instance
     */
    public void storeSettings(Object settings) {
        if (! (settings instanceof TemplateWizard))
            return;
        TemplateWizard tw = (TemplateWizard)settings;

        // The text is stored as typed, with no trimming. An empty string is passed through
        // unchanged, but isValid blocks moving on while the field is empty.
        tw.putProperty(PropertiesIterator.PROP_NAME, 
            _nameField.getText());
    }

    /** 
      * Checks whether the panel's current GUI data is valid or not.
      *
      * @return <code>true</code> if the data is valid
      */
    public boolean isValid() {
        if (_nameField == null) return false;
        String value = _nameField.getText ();
        // Whitespace-only names count as valid, because only an empty string is rejected.
        return (value != null && value.length () > 0);
    }

    /** 
      * Adds another listener who is interested in whether the panel is
      * valid now or not.
      *
      * @param l the new listener to add
      * @see javax.swing.event.ChangeEvent
      */
    public final void addChangeListener(ChangeListener l) {
        _listeners.add(l);
    }

    /** 
      * Removes the one given listener from the list.
      *
      * @param l listener to remove
      */
    public final void removeChangeListener(ChangeListener l) {
        _listeners.remove(l);
    }

    /** Fires the change events */
    protected final void fireChangeEvent() {
        ChangeEvent ev = new ChangeEvent (this);
        // Iterating the synchronized set without holding its lock can throw
        // ConcurrentModificationException if another thread changes the set during the loop.
        Iterator it = _listeners.iterator();
        while (it.hasNext()) {
            ((ChangeListener) it.next()).stateChanged(ev);
        }
    }

    /** 
      * Returns the help context for this panel.
      *
      * @return help context for this panel
      */
    public HelpCtx getHelp() {
        return HelpCtx.DEFAULT_HELP;    
    }
}
