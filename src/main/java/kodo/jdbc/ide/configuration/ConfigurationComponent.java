/*
 * Builds a Swing editor for every visible property of a Configuration, grouping properties into
 * panels by their "propertyType" descriptor value, with expert properties placed in separate
 * advanced groups. A combo box picks which group is shown. getComponent lays out the frame lazily
 * on its first call, and fromConfiguration rebuilds the groups for a new configuration and clears
 * the dirty flag. Each editor from BeanHelper gets a listener that writes its text back into the
 * matching Value, and values the configuration rejects are kept by property name.
 * validateConfiguration merges those rejected strings into the configuration's properties and
 * opens and rolls back a transaction on a new factory to check them.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.Configuration;
import com.belridex.conf.Value;
import com.belridex.ide.IdeException;
import com.belridex.ide.ui.GridPanel;
import com.belridex.ide.ui.PluginComponent;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.util.Dialogs;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.IdeUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import kodo.runtime.KodoPersistenceManagerFactory;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Configuration editor component that dynamically lists the 
 * {@link PersistenceManagerFactory} properties.
 */
public class ConfigurationComponent
    extends DirtyAdapter
{
	private static final Localizer _loc = Localizer.forPackage
		(ConfigurationComponent.configurationComponentClass == null
			? (ConfigurationComponent.configurationComponentClass = classForName(
				"kodo.jdbc.ide.configuration.ConfigurationComponent"))
			: ConfigurationComponent.configurationComponentClass);
		
	private static final IconManager _icon = IconManager.forClass
		(ConfigurationComponent.configurationComponentClass == null
			? (ConfigurationComponent.configurationComponentClass = classForName(
				"kodo.jdbc.ide.configuration.ConfigurationComponent"))
			: ConfigurationComponent.configurationComponentClass);
		
	/**
	 * Suffix appended to a group key to mark its advanced (expert) variant; KeyComparator looks
	 * for it to sort those groups last.
	 */
	public static final String ADVANCED = _loc.get("property-advanced");
    private DirtyAdapter _dirty = new DirtyAdapter();
    /**
     * Handed to plugin editors and used for validation; when null, validation falls back to the
     * thread's context class loader.
     */
    private ClassLoader _loader = null;
	private Configuration _config;
	/**
	 * Passed to BeanHelper as useDefault: when true, a property editor's own component is
	 * preferred over the built-in editors.
	 */
	private boolean _useDefault = true;
	
	private JComboBox _select;
	private GridPanel _panel;
	private JPanel _editPanel;
	/**
	 * Maps each group key to the GridPanel holding that group's label and editor rows; the same
	 * keys are the items of _select.
	 */
	private Map _panelMap;
	// Typed values the configuration rejected, by property; validation reports them.
	private final Map _invalid = new HashMap();
	
	public ConfigurationComponent(Configuration config) {
		// Uses the thread's context class loader and prefers property editors' own components.
		this(config, Thread.currentThread().getContextClassLoader(), true);
	}
	
	public ConfigurationComponent(Configuration config, ClassLoader loader, boolean useDefaultEditor) {
		_config = config;
		_loader = loader;
		this._useDefault = useDefaultEditor;
	}
        
    public void fromConfiguration(Configuration config)
    {
        // initializePanels needs _select and _panelMap, which exist only after getComponent has
        // run init, so this must not be called before getComponent.
        _config = config;
        // Cleared so rejected values from the previous configuration are not merged into a later
        // validateConfiguration.
        _invalid.clear();
        initializePanels();
        setDirty(false);
    }
	
	private void init() {
		
		_select = new XComboBox();
		_select.setEditable(false);
		
		_panelMap = new HashMap();
		_panel = new GridPanel();
		_panel.gbc.insets = new Insets(5, 8, 5, 8);
		
		///////////////////////////////////////////////////////////////////////
		// Layout the top row (label and select panel)
		///////////////////////////////////////////////////////////////////////
		_panel.gbc.anchor = GridBagConstraints.EAST;
		_panel.add(new XLabel(_loc.get("property-select")));
		// First row: the label sits in column 0 and the selector, which takes all spare width, in
		// column 1.
		_panel.gbc.gridx++;		
		_panel.gbc.anchor = GridBagConstraints.WEST;
		_panel.gbc.weightx = 1.0;
		_panel.gbc.fill = GridBagConstraints.HORIZONTAL;
		_panel.add(_select);
		
		// A single-cell grid, so the chosen group panel fills the scrolling area; selectEditPanel
		// swaps its only child.
		_editPanel = new XPanel(new GridLayout(1, 1));
		_editPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JScrollPane scroll = new XScrollPane(_editPanel, 
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setBorder(BorderFactory.createEtchedBorder());
        scroll.setPreferredSize(new Dimension(440,430));
        
		_panel.gbc.gridx = 0;
		_panel.gbc.gridy++;
		// Second row: the scroll pane spans both columns and takes all spare height.
		_panel.gbc.gridwidth = 2;
		_panel.gbc.weighty = 1.0;
		_panel.gbc.fill = GridBagConstraints.BOTH;
		_panel.gbc.anchor = GridBagConstraints.CENTER;
		_panel.add(scroll);
		_select.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ae) {
                selectEditPanel();
            }
        });
		
		initializePanels();
	}
	
	/**
	 * A null selection, as with an empty combo, leaves the edit area blank; revalidate and repaint
	 * are needed because the children change after layout.
	 */
	private synchronized void selectEditPanel() {
		Object item = _select.getSelectedItem();
		GridPanel panel = (GridPanel)_panelMap.get(item);
		
		_editPanel.removeAll();
		if (panel != null)
			_editPanel.add(panel);
		
		_editPanel.revalidate();
		_editPanel.repaint();
	}
	
	private void initializePanels() {
		
		// Both the map and the combo are emptied first, so a rebuild starts with no groups.
		_panelMap.clear();
		_select.removeAllItems();
		Value[] values = _config.getValues();
		PropertyDescriptor[] pds = _config.getPropertyDescriptors();
		SortedSet keys = new TreeSet(new KeyComparator());
		int i;
		GridPanel panel;
		// values and pds are read in parallel, so index i must describe the same property in both
		// arrays.
		for (i = 0; i < values.length; i++) {
			if (pds[i].isHidden())
				continue;
			String labeltext = pds[i].getDisplayName();
			String tooltip = pds[i].getShortDescription();
			boolean expert = pds[i].isExpert();
			// For an expert property the key gets the ADVANCED suffix, so a property of type
			// "Connection" lands in group "Connection" + ADVANCED instead of "Connection".
			String key = (String)pds[i].getValue("propertyType");
			if (expert)
				key = getAdvanced(key);
			
			// The first property of a group creates its panel and registers the key in both the
			// map and the sorted key set.
			if ((panel = (GridPanel)_panelMap.get(key)) == null) {
				//fill out the panel
				panel = new GridPanel();
				_panelMap.put(key, panel);
				keys.add(key);
				panel.gbc.fill = GridBagConstraints.HORIZONTAL;
				panel.gbc.insets = new Insets(5, 8, 5, 8);
			}
			
			///////////////////////////////////////////////////////////////////
			// Add Property Label
			///////////////////////////////////////////////////////////////////
			panel.gbc.gridy += panel.gbc.gridheight;
			// Each property takes a new row: gridy was just advanced by gridheight, the label goes
			// in column 0 and the editor in column 1.
			panel.gbc.gridx = 0;
			panel.gbc.anchor = GridBagConstraints.EAST;
			panel.gbc.weightx = 0;
			panel.gbc.fill = GridBagConstraints.NONE;
			JLabel label = new XLabel(labeltext + ": ", SwingConstants.RIGHT);
			label.setFont(FontFactory.plainSmall());
			panel.add(label);
            label.setToolTipText(IdeUtils.wrapToolTip(tooltip));
			
			///////////////////////////////////////////////////////////////////
			// Add Property Editor Component
			///////////////////////////////////////////////////////////////////
			Component editorComponent = 
				BeanHelper.findEditorComponent(values[i], pds[i], _loader, _useDefault);
			manage(editorComponent);
			editorComponent.setFont(FontFactory.plain());
			if (editorComponent instanceof JComponent) {
				JComponent c = (JComponent) editorComponent;
				// Editors wider than 200 pixels are clamped to 200 and keep their height, so a
				// 400x200 string-list panel becomes 200x200 and one wide editor does not widen the
				// whole group.
				Dimension d = c.getPreferredSize();
				if (d != null && d.getWidth() > 200)
					c.setPreferredSize(new Dimension(200, (int) d.getHeight()));
			}
			// Ties the component to the Value at the same index, so edits write straight into the
			// configuration.
			installListener(editorComponent, values[i]);
			panel.gbc.gridx++;
			panel.gbc.anchor = GridBagConstraints.WEST;
			panel.gbc.weightx = 1.0;
			panel.gbc.weighty = 0;
			panel.gbc.fill = GridBagConstraints.HORIZONTAL;
			panel.add(editorComponent);
		}
		
		// The combo lists the groups in KeyComparator order, not in the order they were created.
		for (Iterator itr = keys.iterator(); itr.hasNext();)
			_select.addItem(itr.next());
        
		// A trailing filler row with all the vertical weight keeps the property rows pinned to the
		// top of each panel.
		for (Iterator it = _panelMap.values().iterator(); it.hasNext();) {
			panel = (GridPanel) it.next();
			panel.gbc.gridy++;
			panel.gbc.weighty = 1.0;
			panel.gbc.fill = GridBagConstraints.VERTICAL;
			panel.add(new Box(BoxLayout.Y_AXIS));
		}
		
		selectEditPanel();
	}
	
	public JComponent getComponent() {
		// The layout is built only on the first call; later calls return the same panel.
		if (_panel == null)
			init();
		return _panel;
	}
        
    private void installListener(final Component component, final Value value) {
        // The branch order matters: JComboBox and JCheckBox are themselves ItemSelectable, so they
        // are matched first and use action events instead of the generic item-listener case.
        if (component instanceof PluginComponent)
        {
            ((PluginComponent)component).addActionListener(createActionListener(value));
        }
        else if (component instanceof JComboBox)
        {
            ((JComboBox)component).addActionListener(createActionListener(value));
        }
        else if (component instanceof JCheckBox)
        {
            ((JCheckBox)component).addActionListener(createActionListener(value));
        }
        else if (component instanceof JTextComponent)
        {
            ((JTextComponent)component).getDocument().addDocumentListener(new DocumentListener() {
                // Text components report through their document, so every insert, removal or
                // attribute change writes the whole text back; the three callbacks share this one
                // listener.
                ActionListener al = createActionListener(value);
                
                public void insertUpdate(DocumentEvent e)
                {
                    // The text component is the event source; createActionListener reads text only
                    // from a JTextField source.
                    al.actionPerformed(new ActionEvent(component, 0, null));
                }

                public void removeUpdate(DocumentEvent e)
                {
                    al.actionPerformed(new ActionEvent(component, 0, null));
                }
                
                public void changedUpdate(DocumentEvent e)
                {
                    al.actionPerformed(new ActionEvent(component, 0, null));
                }
            });
        }
        else if (component instanceof ItemSelectable)
        {
            // Other selectables report through item events, which are converted into an action
            // event with the component as its source.
            final ActionListener al = createActionListener(value);
            ((ItemSelectable)component).addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e)
                {
                    al.actionPerformed(new ActionEvent(component, 0, null));
                }
            });
        }
    }
    
    private ActionListener createActionListener(final Value value) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The string depends on the source: a plugin component gives getString, a check
                // box "true" or "false", a selectable its first selected object's toString, and a
                // text field its text; any other source leaves val null and nothing is written.
                Object source = e.getSource();
                String val = null;
                if (source instanceof PluginComponent) {
                    val = ((PluginComponent)source).getString();
                } else if (source instanceof JCheckBox) {
                    val = ((JCheckBox)source).isSelected() + "";
                } else if (source instanceof ItemSelectable) {
                    val = ((ItemSelectable)source).getSelectedObjects()[0].toString();
                } else if (source instanceof JTextField) {
                    val = ((JTextField)source).getText();
                }
                if (val != null) {
                    try {
                        // When setString accepts the text, any earlier rejection for the property
                        // is cleared. A RuntimeException records the typed text instead, so the
                        // latest edit of each property wins.
                        value.setString(val);
                        _invalid.remove(value.getProperty());
                    } catch (RuntimeException re) {
                        _invalid.put(value.getProperty(), val);
                    }
                }
            }
        };
    }
    
    
    public void validateConfiguration() throws JDOException {
        ClassLoader loader = _loader;
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        PersistenceManagerFactory pmf;
        // Rejected strings overwrite the configuration's own entries for the same keys, so the
        // factory is built from exactly what the user typed.
        Properties props = getConfiguration().toProperties(false);
        props.putAll(_invalid);
        pmf = JDOHelper.getPersistenceManagerFactory(props, loader);
        try
        {
            PersistenceManager pm = pmf.getPersistenceManager();
            try
            {
                // Beginning and rolling back an empty transaction makes the factory use its
                // settings without changing any data.
                pm.currentTransaction().begin();
                pm.currentTransaction().rollback();
            }
            finally
            {
                // If begin or rollback failed part way, a still-active transaction is rolled back
                // before the manager is closed.
                if (pm.currentTransaction().isActive())
                    pm.currentTransaction().rollback();
                pm.close();
            }
        }
        finally
        {
            // The factory is closed even when validation threw; a failure while closing is
            // rethrown as FatalUserException, which replaces any exception already in flight.
            try
            {
                ((KodoPersistenceManagerFactory)pmf).close();
            }
            catch(Exception e)
            {
                throw new FatalUserException(e.toString(), e);
            }
        }
    }
	
	public Configuration getConfiguration() {
		return _config;
	}
	
	public static String getAdvanced(String propertyType) {
		// For example, "Connection" becomes "Connection" followed by the localized advanced
		// suffix.
		return propertyType + ADVANCED;
	}
	
	private static Configuration newConfiguration() {
		try {
			// The configuration class name comes from the localized resources and is loaded
			// through the Configuration interface's class loader; any failure, including
			// instantiation, is wrapped in IdeException.
			Class confClass = Class.forName(_loc.get("configuration-class"), true, 
			        (configurationClass == null
                        ? (configurationClass = classForName(
                			"com.belridex.conf.Configuration"))
                        : configurationClass).getClassLoader());
			return (Configuration) confClass.newInstance();
		}
		catch (Throwable t) {
			throw new IdeException(t);
		}
	}
	
	/**
	 * Standalone harness: shows the editor in an OK/Cancel dialog, validates only on OK, prints
	 * any failure, then exits the VM.
	 */
	public static void main(String[] args)
			throws IOException {
		ConfigurationComponent component = new ConfigurationComponent(newConfiguration());
		int result = Dialogs.showConfirmDialog(null, component.getComponent(),
			"Configuration Test", JOptionPane.OK_CANCEL_OPTION);
		
		try {
			if (result == JOptionPane.OK_OPTION)
				component.validateConfiguration();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
	
	public static class KeyComparator
		implements Comparator {
		
	    public int compare(Object o1, Object o2) {
	        if (o1.equals(o2))
	            return 0;

	        String s1 = o1.toString();
	        String s2 = o2.toString();
			
			// always push advanced to the end
	        int adv1 = s1.indexOf(ADVANCED);
	        int adv2 = s2.indexOf(ADVANCED);
			// The product is negative only when exactly one key contains ADVANCED; returning adv1
			// then gives -1 when o1 is the plain key, so plain groups come before advanced ones.
			if (adv1 * adv2 < 0)
				return adv1;
				
			// compare the non-advanced portions
			if (adv1 >= 0)
				s1 = s1.substring(0, adv1);
			else if (adv2 >= 0)
				s2 = s2.substring(0, adv2);
				
	        // The operands are swapped, so the remaining keys sort in descending string order: "B"
	        // comes before "A".
	        return s2.compareTo(s1);
	    }
	}
    
    /**
     * Class objects cached on first use by the static field initializers and newConfiguration.
     */
    static Class configurationComponentClass;
    static Class configurationClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
