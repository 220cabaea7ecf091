/*
 * Lets the user pick one class's metadata from a combo box and edit it in a panel below, as one
 * pane of the metadata wizard. The pane registers as a repository listener when constructed, but
 * builds its Swing UI only on the first getComponent or activate call. Until then, add and remove
 * notifications are dropped, and init fills the box from the repository's current contents
 * instead. Choosing an item swaps that item's component into the panel. On passivate, every entry
 * is told to setValues, and the pane returns an empty map.
 */
package kodo.jdbc.ide.meta.wizard;

import com.belridex.ide.ui.MultiPane;
import com.belridex.ide.ui.swing.XComboBox;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import kodo.jdbc.ide.meta.ClassMetaDataPanel;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;
import serp.util.Maps;

public class EditMetaData
    extends MultiPane.AbstractPane
    implements MultiPane, MetaDataWizard.RepositoryListener, ItemListener {

    private static final Localizer _loc = Localizer.forPackage(
        EditMetaData.class);
    /**
     * checkValidation always reports the pane as valid, so listeners are never told to block
     * moving on.
     */
    private final MultiPane.ValidationAdapter _validation =
	new MultiPane.ValidationAdapter();

    private final MetaDataWizard _wizard;
    private final ClassLoader _loader;
    private Map _editors = new HashMap();
    private JComponent _component;
    private JComboBox _box;
    private JPanel _metaPanel;

    public EditMetaData(MetaDataWizard wizard, ClassLoader loader) {
	super(_loc.get("editmeta-name"),
	      _loc.get("editmeta-choose"));
	_wizard = wizard;
	_loader = loader;
	_wizard.addRepositoryListener(this);
    }

    public JComponent getComponent() {
	if (_component == null)
	    init();
	return _component;
    }

    private void checkValidation() {
	_validation.fireValidationEvent(true, this);
    }

    public void metaAdded(ClassMetaData meta) {
	// Skipping is enough before init, because initializeValues later reads every metadata already
	// in the repository.
	if (!initialized())
	    return;
	
	_box.addItem(new ClassMetaDataPanel(meta, _loader));
    }

    public void metaRemoved(ClassMetaData meta) {
	if (!initialized())
	    return;

	synchronized (_box) {
	    for (int i = 0; i < _box.getItemCount(); i++) {
		ClassMetaDataPanel metaObject =
		    (ClassMetaDataPanel) _box.getItemAt(i);
		// Matches by equals on the wrapped metadata and removes only the first match.
		if (metaObject.getClassMetaData().equals(meta)) {
		    _box.removeItemAt(i);
		    break;
		}
	    }
	}
    }

    private boolean initialized() {
	return _component != null;
    }

    private void init() {
	JPanel panel = new XPanel(new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets = new Insets(5, 10, 5, 10);
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.weightx = 1;
	gbc.weighty = 0;
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.gridheight = 1;
	gbc.gridwidth = GridBagConstraints.REMAINDER;

	_box = new XComboBox(new DefaultComboBoxModel());
	_box.setEditable(false);
	panel.add(_box, gbc);
	gbc.gridy++;

	gbc.weightx = 1;
	gbc.weighty = 1;
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.gridheight = 4;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.gridheight = GridBagConstraints.REMAINDER;

	_metaPanel = new XPanel(new GridLayout(1, 1));
	panel.add(_metaPanel, gbc);

	// The box is filled before the item listener is attached, so adding entries does not swap
	// panels one by one; the single checkBox call then shows the initial selection.
	initializeValues();

	_box.addItemListener(this);
	checkBox();

	_component = new XScrollPane(panel, 
	    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
	    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	_component.setBorder(null);

	_component.setName(_loc.get("editmeta-name"));
    }

    private void initializeValues() {
	ClassMetaData[] metas = _wizard.getRepository().getMetaDatas();
	for (int i = 0; i < metas.length; i++)
	    _box.addItem(new ClassMetaDataPanel(metas[i], _loader));
    }

    private void checkBox() {
	ClassMetaDataPanel meta = (ClassMetaDataPanel) _box.getSelectedItem();
	// The selection is null when the box is empty, and the panel is then left as it is.
	if(meta != null) {
	    JComponent component = meta.getComponent();
	    // The one-cell GridLayout holds a single child, so the old editor must be removed first.
	    _metaPanel.removeAll();
	    _metaPanel.add(component);
	    _metaPanel.revalidate();
	    _metaPanel.repaint();
	}
    }

    /**
     * Fires for both deselection and selection, but checkBox reads only the current selection, so
     * both calls show the same panel.
     */
    public void itemStateChanged(ItemEvent ie) {
	checkBox();
    }

    public void activate(Map args) {
	if (_component == null)
	    init();

	checkValidation();
    }

    public Map passivate() {
	    synchronized (_box) {
		      // Visits every entry, not just the selected one, so panels the user switched away
		      // from are included.
		      for (int i = 0; i < _box.getItemCount(); i++) {
		          ClassMetaDataPanel meta = (ClassMetaDataPanel) 
			     _box.getItemAt(i);
		          meta.setValues();
			}
	    }
	return Maps.EMPTY_MAP;
    }
    
    public void addValidationListener(MultiPane.ValidationListener listener) {
        _validation.addValidationListener(listener);
    }
    
    public void removeValidationListener( 
        MultiPane.ValidationListener listener) {
        _validation.removeValidationListener(listener);
    }
}
