/*
 * Shows a modal dialog for editing the mapping of each field declared by an embedded field's type.
 * It builds one MappingInfoEditor per field mapping info held by the given MappingInfo and lists
 * the declared field names in a ComboPanel. When a name is chosen, Handler shows the matching
 * editor's component. Pressing OK runs finish, which validates every editor, applies their values,
 * releases them and hides the dialog. Because closing the window does nothing, OK is the only exit
 * this code provides.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.ComboPanel;
import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.ui.swing.XButton;
import com.belridex.ide.ui.swing.XDialog;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import kodo.jdbc.ide.meta.MappingInfoEditor;
import kodo.jdbc.ide.meta.MappingInfoManager;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

public class EmbeddedDialog
    extends XDialog
{
    /**
     * Localizer for this class's package. The class object is looked up by name through
     * classForName on first use and then cached in embeddedDialogClass.
     */
    private static final Localizer _loc = 
		Localizer.forPackage ((EmbeddedDialog.embeddedDialogClass == null) ? (embeddedDialogClass = classForName ("kodo.jdbc.ide.meta.map.EmbeddedDialog")) : EmbeddedDialog.embeddedDialogClass);

    private final MappingInfo _info;
    private MappingInfo[] _fields;
    private MappingInfoEditor[] _editors;
    private ComboPanel _panel;
    private final MappingEditorFactory _factory;

    public EmbeddedDialog(Window owner, MappingEditorFactory factory, MappingInfoManager manager,
	MappingInfo info, FieldMetaData field)
    {
	// The dialog is modal, and an owner that is not a Frame is dropped so that null is passed
	// instead.
	super((owner instanceof Frame) ? (Frame) owner : null, true);
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	setTitle(_loc.get("embed-dialog-title", field.getName()));
	_info = info;
	_factory = factory;

	// Runs after _info and _factory are assigned, because init reads both.
	init(field, manager);
    }

    private void init(FieldMetaData field, MappingInfoManager manager)
    {
	ClassMetaData embed = field.getTypeMetaData();
	FieldMetaData[] fields = embed.getDeclaredFields();
	// init pairs infos[i] with fields[i] by index, so there must be at least as many declared
	// fields as mapping infos, and they must be in the same order.
	FieldMappingInfo[] infos = _info.getFields();

	JPanel panel = new XPanel(new GridBagLayout());
	setContentPane(panel);

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.anchor = gbc.CENTER;
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.weightx = 0;
	gbc.weighty = 0;
	// A grid width of 2 carries over to the help text, the combo panel and the OK button, because
	// it is never reset.
	gbc.gridwidth = 2;
	gbc.gridheight = 1;
	gbc.fill = gbc.BOTH;
	gbc.insets = new Insets(6, 8, 6, 8);

	JTextArea help = IdeUtils.getTextArea(_loc.get("embed-dialog-help"),
	    3, 20);
	help.setFont(FontFactory.inputLabelBold());
	panel.add(help, gbc);

	_panel = new ComboPanel(SLabel.get(_loc, "embed-dialog-field"), null);
	_panel.setSelectionHandler(new Handler());
	gbc.gridy++;
	gbc.weightx = 1;
	// Only the combo row gets vertical weight, so it takes up any extra height when the dialog
	// grows.
	gbc.weighty = 1;
	panel.add(_panel, gbc);

	_editors = new MappingInfoEditor[infos.length];
	for (int i = 0; i < infos.length; i++) {
	    _editors[i] = new MappingInfoEditor(infos[i],
		_factory.getFieldFactory(), fields[i], new SLabel
		(_loc.get("embed-dialog-fieldmap-label", infos[i].getName()),
		_loc.get("embed-dialog-fieldmap-desc")));
	    _editors[i].setManager(manager);
	    // The combo items are declared field names, while Handler matches selections against
	    // mapping info names, so the two must agree for a selection to resolve.
	    _panel.addItem(fields[i].getName());
	}

	gbc.gridy++;
	// The OK button starts one column to the right, is aligned to the east and keeps its natural
	// size.
	gbc.gridx++;
	gbc.weightx = 0.1;
	gbc.weighty = 0;
	gbc.fill = gbc.NONE;
	gbc.anchor = gbc.EAST;
	JButton ok = new XButton(IdeConstants.OK);
	ok.addActionListener(new ActionListener()
        {
	    public void actionPerformed(ActionEvent ae)
	    {
		finish();
	    }
        });
	panel.add(ok, gbc);

	panel.setPreferredSize(new Dimension(500, 300));

	for (int i = 0; i < _editors.length; i++)
	    _editors[i].getComponent();
    }

    private void finish()
    {
	// Every editor is validated before any value is applied, so a failure on one field leaves all
	// mapping infos unchanged.
	for (int i = 0; i < _editors.length; i++) {
	    try {
		_editors[i].doValidation();
	    } catch (Validator.ValidationException ve) {
		// Reports the first failing field by its mapping info name and returns, leaving the dialog
		// open for correction.
		ExceptionPanel.showThrowables(this, 0, "", _loc.get
		    ("embed-dialog-error", ((FieldMappingInfo) _editors[i].
		    getMappingInfo()).getName()), new Throwable[]{ ve });
		return;
	    }
	}
	for (int i = 0; i < _editors.length; i++)
	    _editors[i].setValues();

	// Editors are released only after all values are set, and then the dialog hides.
	for (int i = 0; i < _editors.length; i++)
	    _editors[i].release();
	hide();
    }

    private class Handler
    implements ComboPanel.SelectionHandler
    {
	/**
	 * Scans the editors in order and returns the component of the first one whose mapping info
	 * name equals the selected item. A selection that matches no editor throws
	 * IllegalArgumentException.
	 */
	public JComponent handleSelection(ComboPanel panel, Object sel)
	{
	    for (int i = 0; i < _editors.length; i++)
		if (((FieldMappingInfo) _editors[i].getMappingInfo()).getName().
		    equals(sel))
		    return _editors[i].getComponent();
	    throw new IllegalArgumentException();
	}
    }

    static Class embeddedDialogClass;

        /**
         * Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError so
         * the static initializer can call it without handling a checked exception.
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
