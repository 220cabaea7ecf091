/*
 * Binds a checkbox to a "true"/"false" attribute of the active MappingInfo and writes that
 * attribute through the manager whenever the box is clicked, activated or passivated. Activation
 * takes the starting state from the store. Manager notifications keep the box in line with later
 * changes by clicking it, which writes the value back again.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.SLabel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import kodo.jdbc.meta.MappingInfo;

public class BooleanComponent
    extends MappingInfoAdapter
    implements MappingInfoComponent, Dirty
{
    private String _type;
    private String _attr;
    private SLabel _label;
    private JPanel _panel;
    private JCheckBox _enable;
    private DirtyAdapter _dirty;
    private MappingInfo _info;
    private MappingInfoManager _manager;

    public BooleanComponent(SLabel label, String attr) {
        _label = label;
        _attr = attr;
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
     * Throws until setMappingType has supplied a type.
     */
    public String getMappingType() {
    	if (_type == null)
            throw new IllegalStateException("MappingType==null");
	return _type;
    }

    public void setMappingType(String type) {
	_type = type;
    }
    
    public JComponent getComponent() {
        if (_panel != null)
            return _panel;

        _panel = new XPanel(new BorderLayout());
        _enable = new XCheckBox(_label.getLabel());
        _enable.setToolTipText(_label.getDesc());
        _enable.setFont(FontFactory.inputLabelPlain());
        _enable.setBorder(BorderFactory.createEmptyBorder(6, 4, 6, 4));
        _enable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                checkEnable();
            }
        });
        _panel.add(_enable, "West");
        checkEnable();
        _dirty.manage(_enable);
        return _panel;
    }

    /**
     * Before activation and after passivation _info is null, so a click then changes only the box
     * and writes nothing.
     */
    private synchronized void checkEnable() {
        if (_info == null)
            return;

        synchronized (lock) {
            // Always writes the literal "true" or "false", so a missing attribute becomes explicit
            // as soon as this runs.
            if (_enable.isSelected())
                _manager.setAttribute(_info, _attr, "true");
            else
                _manager.setAttribute(_info, _attr, "false");
        }
    }

    /**
     * Checks nothing; every box state maps to a "true" or "false" value.
     */
    public void doValidation() {
    }

    public synchronized void activate(MappingInfoEditor editor, 
        MappingInfo info, MappingInfoManager manager, MappingInfo store) {
        synchronized(lock) {
            _info = info;
            _manager = manager;
            getComponent();
            if (store != null) {
                _dirty.setManage(false);
                // Only the exact string "true" ticks the box; null, "false" or "TRUE" leave it
                // clear, and checkEnable then writes that state to the active info.
                _enable.setSelected("true".equals(store.getAttribute(_attr)));
                checkEnable();
                _dirty.setManage(true);
            } else {
                checkEnable();
            }
            _manager.addInfoListener(this);
        }
    }

    public synchronized void passivate() {
        synchronized(lock) {
            getComponent();
            // Writes the final box state before release, and release needs _manager, so the fields
            // are cleared only afterwards.
            checkEnable();
            release();
            _info = null;
            _manager = null;
        }
    }

    public void release() {
        synchronized (lock) {
            if (_manager != null)
                _manager.removeInfoListener(this);
        }
    }

    /**
     * doClick fires the action listener, so while the box was ticked a removed attribute is
     * written back as "false".
     */
    public void attributeRemoved(MappingInfo info, String name, String old) {
        if (_info == info && _attr.equals(name)) {
            if (_enable.isSelected())
                _enable.doClick();
        }
    }

    public synchronized void attributeChanged(MappingInfo info, String name,
        String old, String nue) {
        if (_info != info)
            return;
        else if (! _attr.equals(name))
            return;
        else if (("true".equals(nue) && !_enable.isSelected())
            || (!"true".equals(nue) && _enable.isSelected())) {
            // Clicks only when the new value and the box disagree. The click writes the box's
            // value back, so if that write is reported again the two agree and no further click
            // follows. E.g. a new value of "yes" with the box ticked clears it and writes "false".
            _enable.doClick();
        }
    }
}
