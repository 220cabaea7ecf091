package kodo.jdbc.integration.netbeans;

import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.ide.configuration.ConfigurationComponent;

import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.TopManager;
import org.openide.WizardDescriptor;
import org.openide.execution.NbClassLoader;
import org.openide.loaders.TemplateWizard;
import org.openide.util.HelpCtx;

import serp.util.Localizer;

/**
 * Second step of the properties wizard. It shows the JDBC configuration for editing and hands the
 * edited configuration to the wizard under PropertiesIterator.PROP_CONF.
 */
public class PropertiesEditPanel
    implements WizardDescriptor.Panel, ActionListener
{
    private static Localizer _loc =  
        Localizer.forPackage(KodoSettings.class);

    private ConfigurationComponent _comp = null;
    private JPanel _panel = null;
    private JButton _test = null;
    private Set _listeners = Collections.synchronizedSet(new HashSet());

    public PropertiesEditPanel() {
        initialize();
    }

    static String getStepName() {
        return _loc.get("properties-edit-panel-step");
    }

    private void initialize() {
        KodoSettings settings = KodoSettings.getDefault();
        JDOConfiguration conf = KodoSettings.getJDBCConfiguration();
    
	_panel = new XPanel();
        _panel.setName(_loc.get("properties-edit-panel-name"));
	_panel.setLayout(new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 5, 2, 5);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        gbc.gridy = 0;
        gbc.gridx = 0;
	gbc.weighty = 0.0;
	gbc.weightx = 0.0;
	JLabel info = new XLabel
            (_loc.get("properties-edit-panel-instruction"));
	_panel.add(info, gbc);

        // The configuration component edits the configuration taken from KodoSettings.
        // storeSettings later reads the result back from this component, so it must exist before
        // the wizard stores settings.
        _comp = new ConfigurationComponent(conf, new NbClassLoader(), false);
        // The gridy jumps of 3 and 5 only order the rows. Empty grid rows take no space, so the
        // gaps do not change the layout.
        gbc.gridy += 3;
	// This is the only cell with a nonzero weight, so it takes all extra space when the dialog is
	// resized.
	gbc.weighty = 6.0;
	gbc.weightx = 6.0;
	_panel.add(_comp.getComponent(), gbc);

        gbc.gridy += 5;
        // With gridwidth still REMAINDER, gridx 3 puts the button in its own right-hand cell. The
        // EAST anchor and NONE fill then keep it at its natural size against the right edge.
        gbc.gridx = 3;
	gbc.weighty = 0.0;
	gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.EAST;
	gbc.fill = GridBagConstraints.NONE;
        _test = new XButton 
            (_loc.get ("properties-edit-panel-test-label"));
	_test.addActionListener(this);
	_panel.add(_test, gbc);
    }

    public void actionPerformed(ActionEvent ae) {
	// The panel listens only to its own test button, so any other event source is ignored.
	if (_comp != null
	    && _test == ae.getSource()) {
	    try {
		// The success message is built before validation but shown only if validateConfiguration
		// returns without throwing.
		NotifyDescriptor nd = new NotifyDescriptor.Message
                    (_loc.get("properties-edit-panel-test-success"));
                _comp.validateConfiguration();
		TopManager.getDefault().notify(nd);
	    } catch (RuntimeException re) {
                ErrorManager err = KodoSettings.error();
		err.notify(ErrorManager.ERROR,
			   err.annotate(re,
					_loc.get ("properties-edit-panel-test-failure")));
	    }
	}
    }

     /** 
      * Gets UI component of this wizard panel. The same component
      * is returned on every call.
      * @return user interface component of this panel
      */
    public Component getComponent() {
        return _panel;
    }

    /** 
      * Provides the wizard panel with the current data. This panel
      * reads nothing from the wizard.
      *
      * @param settings the object representing wizard panel state, obtained
      *    from the <code>TemplateWizard</code> instance
      * @see org.openide.WizardDescriptor.Iterator#readSettings
      */
    public void readSettings(Object settings) {
        // Anything other than a TemplateWizard is ignored.
        if (! (settings instanceof TemplateWizard))
            return;
        TemplateWizard tw = (TemplateWizard)settings;
        
    }

    /**
     * Stores the edited configuration in the wizard.
     *
     * @param settings the object representing wizard panel state, obtained
     *    from the <code>TemplateWizard</code> instance
     */
    public void storeSettings(Object settings) {
        if (! (settings instanceof TemplateWizard))
            return;
        TemplateWizard tw = (TemplateWizard)settings;

        // The current configuration object from the editor is passed on as is.
        // PropertiesIterator.instantiate casts it to Configuration and writes it out.
        tw.putProperty(PropertiesIterator.PROP_CONF, 
            _comp.getConfiguration());
    }

    /** 
      * Checks whether the panel's current GUI data is valid or not.
      *
      * @return <code>true</code> if the data is valid
      */
    public boolean isValid() {
        // This panel never blocks the Finish button; mistakes show up only through the test
        // button.
        return true;    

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
        // The synchronized set's iterator is not itself synchronized. A listener added or removed
        // on another thread during this loop can throw ConcurrentModificationException.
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
