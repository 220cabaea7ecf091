/*
 * Wizard pane with three radio buttons that choose the metadata wizard's type (package, class or
 * system) and shows a description of the current choice. The panel is built lazily on the first
 * call to getComponent or activate. activate copies the wizard's type in and passivate writes the
 * chosen type back, so the wizard's value changes only when the pane is left. Each button's action
 * command carries its type constant as text, which actionPerformed parses back to an int.
 * Validation listeners receive a valid event on every activation.
 */
package kodo.jdbc.ide.meta.wizard;

import com.belridex.ide.ui.MultiPane;
import com.belridex.ide.ui.TextLabel;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XRadioButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import serp.util.Localizer;
import serp.util.Maps;

/**
 * <p>Pane used to choose a wizard type.</p>
 */
public class TypeChooser
    extends MultiPane.AbstractPane
    implements MultiPane, ActionListener
{
    private static final Localizer _loc = Localizer.forPackage
        (TypeChooser.class);

    /**
     * Listeners only ever receive a valid event from this pane, sent through checkValidation.
     */
    private final MultiPane.ValidationAdapter _validation =
        new MultiPane.ValidationAdapter();

    private final MetaDataWizard _wizard;

    private JPanel      _panel;
    private TextLabel   _desc;
    private ButtonGroup _group;
    /**
     * Current choice. It is synchronised with the wizard only in activate and passivate.
     */
    private int         _type;

    public TypeChooser(MetaDataWizard wizard)
    {
        super(_loc.get("type-name"), _loc.get("type-desc"));
        _wizard = wizard;
    }

    public JComponent getComponent()
    {
        // activate also builds the panel, so whichever call comes first creates it exactly once.
        if (_panel == null)
            init();
        return _panel;
    }

    private void checkValidation()
    {
        _validation.fireValidationEvent(true, this);
    }

    private boolean initialized()
    {
        return _panel != null;
    }

    private void init()
    {
        _panel = new XPanel(new GridBagLayout());
        _panel.setName(_loc.get("type-name"));

        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is shared. Only gridy is bumped per row, so the three buttons
        // stack in column 0 starting at row 1.
        gbc.insets = new Insets(5, 10, 5, 10);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.7;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;

        JRadioButton button;
        _group = new ButtonGroup();

        gbc.gridy++;
        button = new XRadioButton(_loc.get("type-package-label"));
        // The command is the constant's decimal text, and both setType and actionPerformed match
        // on it.
        button.setActionCommand(MetaDataWizard.PACKAGE + "");
        button.addActionListener(this);
        button.setMnemonic('P');
        _group.add(button);
        _panel.add(button, gbc);

        gbc.gridy++;
        button = new XRadioButton(_loc.get("type-class-label"));
        button.setActionCommand(MetaDataWizard.CLASS + "");
        button.addActionListener(this);
        button.setMnemonic('C');
        _group.add(button);
        _panel.add(button, gbc);

        gbc.gridy++;
        button = new XRadioButton(_loc.get("type-system-label"));
        button.setActionCommand(MetaDataWizard.SYSTEM + "");
        button.addActionListener(this);
        button.setMnemonic('S');
        _group.add(button);
        _panel.add(button, gbc);

        gbc.gridy++;
        // The description fills the remaining rows and takes all spare space in both directions.
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        _desc = new TextLabel(4, 30);
        _desc.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createTitledBorder(_loc.get("type-desc-border")),
                _desc.getBorder()));
        _panel.add(_desc, gbc);

        // Uses whatever _type holds: the wizard's type when activate built the panel, otherwise
        // the field's initial 0.
        setType(_type, true);
    }

    /**
     * Show the specified type.
     *
     * @param select whether to highlight the related button.
     */
    private void setType(int type, boolean select)
    {
        if (select)
        {
            String action = type + "";
            AbstractButton button;
            // ButtonGroup has no lookup by command, so its buttons are scanned for the one whose
            // command matches.
            for (Enumeration e = _group.getElements(); e.hasMoreElements();)
            {
                button = (AbstractButton) e.nextElement();
                if (action.equals(button.getActionCommand()))
                    _group.setSelected(button.getModel(), true);
            }
        }

        String newText;
        switch (type)
        {
            case MetaDataWizard.PACKAGE:
                newText = _loc.get("type-package-desc");
                break;
            case MetaDataWizard.CLASS:
                newText = _loc.get("type-class-desc");
                break;
            case MetaDataWizard.SYSTEM:
                newText = _loc.get("type-system-desc");
                break;
            default:
                // Any value other than the three constants is rejected before _type changes,
                // though a matching button may already have been selected above.
                throw new IllegalArgumentException (type + "");
        }

        _type = type;

        _desc.setText(newText);
        _desc.repaint();
    }

    public void actionPerformed(final ActionEvent ae)
    {
        // Deferred to a later turn of the event queue. The button already shows as selected, so
        // select is false and only _type and the text change.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setType(Integer.parseInt
                    (ae.getActionCommand()), false);
            }
        });
    }

    public void activate(final Map args)
    {
        // Takes the wizard's type before init so a first build selects it. On later activations
        // the panel already exists and the buttons and text are not refreshed.
        _type = _wizard.getType();

        if (!initialized())
            init();

        checkValidation();
    }

    public Map passivate()
    {
        // Writes the choice back when the pane is left and returns an empty map.
        _wizard.setType(_type);
        return Maps.EMPTY_MAP;
    }

    public void addValidationListener(MultiPane.ValidationListener listener)
    {
        _validation.addValidationListener(listener);
    }

    public void removeValidationListener(MultiPane.ValidationListener listener)
    {
        _validation.removeValidationListener(listener);
    }
}
