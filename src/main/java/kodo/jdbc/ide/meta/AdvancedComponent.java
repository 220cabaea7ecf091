/*
 * Shows an optional block of mapping settings behind a checkbox. The wrapped component is enabled,
 * visible and activated only while the box is ticked and a MappingInfo is active; otherwise it is
 * hidden and passivated. The box follows an indicator attribute: it is ticked on activation when
 * the store has that attribute, ticked when the manager reports it set, and cleared when the
 * manager reports it removed. Dirtiness of both the box and the wrapped component is gathered in
 * one DirtyAdapter.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.SLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import kodo.jdbc.meta.MappingInfo;

/**
 * Layout manager for advanced metadata information which reveals
 * itself on a checkbox.
 */
public class AdvancedComponent
    extends MappingInfoAdapter
    implements MappingInfoComponent, Dirty
{
    private MappingInfoComponent _internal;
    private String _indicator;
    private SLabel _label;
    private JPanel _panel;
    private JPanel _internalPanel;
    private JCheckBox _enable;
    private DirtyAdapter _dirty;
    private MappingInfo _info;
    private MappingInfoEditor _editor;
    private MappingInfoManager _manager;

    public AdvancedComponent(SLabel label, String indicator,
        MappingInfoComponent internal) {
        _internal = internal;
        _label = label;
        _indicator = indicator;
        _dirty = new DirtyAdapter(this);
    }

    public boolean isDirty() {
        return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener dirtyListener) {
        _dirty.addDirtyListener(dirtyListener);
    }

    public void removeDirtyListener(DirtyListener dirtyListener) {
        _dirty.removeDirtyListener(dirtyListener);
    }

    /**
     * This wrapper has no mapping type of its own; every call throws.
     */
    public String getMappingType() {
	throw new UnsupportedOperationException();
    }

    /**
     * Builds the panel once and caches it, so activate and passivate can call this just to make
     * sure the widgets exist. The checkbox sits on the first row, and the wrapped component sits
     * below it with a 15-pixel left indent and all extra vertical space.
     */
    public JComponent getComponent() {
        if (_panel != null)
            return _panel;

        _panel = new XPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 3, 4, 3);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1f;
        gbc.weighty = 0f;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        _enable = new XCheckBox(_label.getLabel());
        _enable.setToolTipText(_label.getDesc());
        _enable.setFont(FontFactory.inputLabelPlain());
        _enable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                checkEnable(null);
            }
        });
        _panel.add(_enable, gbc);
        gbc.gridy++;

        gbc.weightx = 1f;
        gbc.weighty = 1f;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(4, 15, 4, 3);

        _internalPanel = new XPanel(new GridLayout(1, 1));
        _internalPanel.setBorder(
            BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        _internalPanel.add(_internal.getComponent());
        _panel.add(_internalPanel, gbc);

        // The first checkEnable runs after the wrapped component is handed to _dirty but before
        // the checkbox is; with no info yet it leaves the block hidden and passivated.
        _dirty.manage(_internal);
        checkEnable(null);
        _dirty.manage(_enable);
        return _panel;
    }

    /**
     * store is handed on to the wrapped component's activate: user clicks pass null, while
     * attributeChanged passes the info itself.
     */
    private synchronized void checkEnable(MappingInfo store) {
        synchronized (lock) {
            filterEnabled(_internal.getComponent(), _enable.isSelected());
            if (_enable.isSelected() && _info != null) {
                _internalPanel.setVisible(true);
                _internal.activate(_editor, _info, _manager, store);
            } else {
                _internalPanel.setVisible(false); // update layout
                _internal.passivate();
            }
        }
        _panel.revalidate();
        _panel.repaint();
    }

    /**
     * Recurses depth first, setting the component and then each child; a non-container ends the
     * branch. Swing components are Containers, so nested panels are covered.
     */
    protected void filterEnabled(Component top, boolean enable) {
        top.setEnabled(enable);
        if (!(top instanceof Container))
            return;
        Component[] children = ((Container) top).getComponents();
        for (int i = 0; i < children.length; i++)
            filterEnabled(children[i], enable);
    }

    public void doValidation() {
        // Does nothing before getComponent has created _enable, and skips an unticked block, so
        // hidden fields are never validated.
        if (_enable != null && _enable.isSelected())
            _internal.doValidation();
    }

    public synchronized void activate(MappingInfoEditor editor, 
        MappingInfo info, MappingInfoManager manager, MappingInfo store) {
        synchronized(lock) {
            // The fields are set before getComponent and checkEnable because checkEnable reads
            // them to decide whether to activate the wrapped component.
            _info = info;
            _manager = manager;
            _editor = editor;
            getComponent();
            if (store != null) {
                // Management is paused while the box is set from the store; the box is ticked
                // exactly when the store's indicator attribute is non-null.
                _dirty.setManage(false);
                _enable.setSelected(store.getAttribute(_indicator) != null);
                checkEnable(store);
                _dirty.setManage(true);
            } else {
                checkEnable(null);
            }
            _manager.addInfoListener(this);
        }
    }

    public synchronized void passivate() {
        synchronized(lock) {
            getComponent();
            // _info is cleared first, so checkEnable passivates the internal component.
            _info = null;
            checkEnable(null);
            // release runs before _manager is cleared because it needs the manager to remove this
            // listener.
            release();
            _manager = null;
        }
    }

    public void release() {
        synchronized(lock) {
            if (_manager != null)
                _manager.removeInfoListener(this);
            _internal.release();
        }
    }

    /**
     * doClick is used rather than setSelected so the action listener fires and checkEnable hides
     * and passivates the wrapped component.
     */
    public void attributeRemoved(MappingInfo info, String name, String old) {
        if (_info == info && _indicator.equals(name)) {
            if (_enable.isSelected())
                _enable.doClick();
        }
    }

    public synchronized void attributeChanged(MappingInfo info, String name,
        String old, String nue) {
        if (_info != info)
            return;
        else if (_indicator.equals(name) && nue != null) {
            // Only a non-null new value ticks the box, and a null one is left to attributeRemoved.
            // setSelected fires no action event, so checkEnable is called directly with the info
            // as store, and dirtiness is set by hand.
            if (!_enable.isSelected()) {
                _enable.setSelected(true);
                checkEnable(info);
                _dirty.setDirty(true);
            }
        }
    }
}
