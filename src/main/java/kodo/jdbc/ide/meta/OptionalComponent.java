/*
 * Wraps another MappingInfoComponent behind a check box, so that the wrapped editor is live only
 * while the box is ticked. getComponent builds a panel once, with the check box above an indented,
 * etched frame that holds the wrapped component's own UI. Every toggle runs checkEnable, which
 * enables or disables the whole wrapped widget tree and then activates or passivates the wrapped
 * component using the editor, info and manager saved by activate. activate ticks the box when the
 * stored info carries the indicator attribute and registers for attribute events, which keep the
 * box in step with later changes; passivate clears the shared state.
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
 * <p>An optional component wrapper.</p>
 *
 */
public class OptionalComponent
    extends MappingInfoAdapter
    implements MappingInfoComponent, Dirty {

    /**
     * The wrapped component; checkEnable activates it only while the box is selected and _info is
     * set.
     */
    private MappingInfoComponent _internal;
    /**
     * Attribute key whose presence in stored info ticks the box on activate, and whose removal or
     * new value in the edited info toggles it.
     */
    private String _indicator;
    private SLabel _label;

    // ui
    private JPanel _panel;
    /**
     * Created by getComponent and null before then, so doValidation and the attribute callbacks
     * need the panel built first.
     */
    private JCheckBox _enable;
    /**
     * Aggregates dirtiness of the wrapped component and the check box for the Dirty methods below.
     */
    private DirtyAdapter _dirty;

    // state
    private MappingInfo _info;
	/**
	 * Saved by activate for checkEnable to hand on to the wrapped component; passivate sets all
	 * three back to null.
	 */
	private MappingInfoEditor _editor;
	private MappingInfoManager _manager;

    public OptionalComponent(SLabel label, String indicator, 
        MappingInfoComponent internal) {
        _internal = internal;
        _label = label;
        _indicator = indicator;
        _dirty = new DirtyAdapter(this);
    }

    //////////////////////
    // Dirty Implementation
    //////////////////////

    public boolean isDirty() {
        return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener listener) {
        _dirty.addDirtyListener(listener);
    }

    public void removeDirtyListener(DirtyListener listener) {
        _dirty.removeDirtyListener(listener);
    }

    /**
     * Throws UnsupportedOperationException, since the wrapper carries no mapping type of its own.
     */
    public String getMappingType() { 
        throw new UnsupportedOperationException(); 
    }

    /**
     * Built once and then cached, so activate and passivate call this just to guarantee that
     * _enable exists.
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
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        
        _enable = new XCheckBox(_label.getLabel());
        _enable.setToolTipText(_label.getDesc());
        _enable.setFont(FontFactory.inputLabelPlain());
        _enable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
				// A user toggle has no stored info to load, so null is passed through to the
				// wrapped component.
				checkEnable(null);
            }
        });
        _panel.add(_enable, gbc);
        gbc.gridy++;

        // Row 1 gives the wrapped UI all spare space, indented 15 pixels on the left so it sits
        // under the check box.
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(4, 15, 4, 3);
        JPanel border = new XPanel(new GridLayout(1, 1));
        border.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        border.add(_internal.getComponent());
        _panel.add(border, gbc);

        // The wrapped component is tracked before the first checkEnable, but the check box only
        // afterwards, so syncing the wrapped UI with the new box is not seen as a change to the
        // box.
        _dirty.manage(_internal);
		checkEnable(null);
		_dirty.manage(_enable);

		return _panel;
    }

    /**
     * Enable or disable components based on whether our enable checkbox is
     * selected.
     */
    private synchronized void checkEnable(MappingInfo store) {
	synchronized (lock) {
		filterEnabled(_internal.getComponent(), _enable.isSelected());
		if (_enable.isSelected() && _info != null)
			_internal.activate(_editor, _info, _manager, store);
		else
			_internal.passivate();
	}
    }

    /**
     * Iterate over the given component, setting it and its children to be
     * enabled or disabled depending on the given state.
     */
    protected void filterEnabled(Component c, boolean enable) {
		c.setEnabled(enable);
		if (!(c instanceof Container))
			return;
		Component[] children = ((Container) c).getComponents();
		for (int i = 0; i < children.length; i++)
			filterEnabled(children[i], enable);
    }

    /**
     * An unticked box skips validation, so an empty wrapped editor is not an error then.
     */
    public void doValidation() {
        if (_enable.isSelected())
            _internal.doValidation();
    }

    /**
     * State is saved before getComponent and checkEnable, because checkEnable reads _info, _editor
     * and _manager.
     */
    public synchronized void activate(MappingInfoEditor editor, MappingInfo info,
        MappingInfoManager manager, MappingInfo store) {
		synchronized (lock) {
			_editor = editor;
			_info = info;
			_manager = manager;
			getComponent();

			if (store != null) {
				// Dirty tracking is paused while the box is set from stored data, so loading does
				// not mark the component dirty.
				_dirty.setManage(false);
				_enable.setSelected(store.getAttribute(_indicator) != 
					null);
				checkEnable(store);
				_dirty.setManage(true);
			} else
				checkEnable(null);

			_manager.addInfoListener(this);
		}
    }

    /**
     * checkEnable runs while the saved state is still set, then release unregisters and releases
     * the wrapped component, and only then is the state cleared.
     */
    public synchronized void passivate() {
		synchronized (lock) {
			getComponent();
			checkEnable(null);
			release();
			_editor = null;
			_info = null;
			_manager = null;
		}
    }

    /**
     * Unregisters only when a manager is held, but always releases the wrapped component.
     */
    public void release() {
		synchronized (lock) {
			if (_manager != null)
				_manager.removeInfoListener(this);
			_internal.release();
		}
    }

    /**
     * Only removal of the indicator from the edited info counts; doClick, unlike setSelected,
     * fires the action listener, so the untick also runs checkEnable.
     */
    public void attributeRemoved(MappingInfo info, String key, String val) {
		if (_info != info)
			return;
		if (!_indicator.equals(key))
			return;

		if (_enable.isSelected())
			_enable.doClick();
    }

    public synchronized void attributeChanged(MappingInfo info, String key, 
        String old, String newVal) {
		if (_info != info)
			return;
		if (!_indicator.equals(key))
			return;

		// A non-null value ticks a clear box, activates the wrapped component with the event's
		// info as the store, and marks the wrapper dirty by hand; a null value or an already
		// ticked box is ignored.
		if (newVal != null && !_enable.isSelected()) {
			_enable.setSelected(true);
			checkEnable(info);
			_dirty.setDirty(true);
		}
    }
}
