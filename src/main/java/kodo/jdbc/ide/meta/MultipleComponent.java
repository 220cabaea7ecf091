package kodo.jdbc.ide.meta;

import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import kodo.jdbc.meta.MappingInfo;

/**
 * A {@link MappingInfoComponent} made of several components shown one
 * below the other; every call goes to each of them in order.
 */
public class MultipleComponent
    implements MappingInfoComponent, Dirty
{
    private final String _type;
    private final MappingInfoComponent[] _comps;
    private final DirtyAdapter _dirty = new DirtyAdapter (this);
    private JPanel _panel;

    public MultipleComponent (String type, MappingInfoComponent[] comps)
    {
        _type = type;
        _comps = comps;
    }

    public String getMappingType ()
    {
        return _type;
    }

    public JComponent getComponent ()
    {
        // The panel is built once; later calls return the same panel.
        if (_panel != null)
            return _panel;

        _panel = new XPanel (new GridBagLayout ());
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        for (int i = 0; i < _comps.length; i++) {
            // the last component takes the spare height
            gbc.weighty = (i == _comps.length - 1) ? 1 : 0;
            _panel.add (_comps[i].getComponent (), gbc);
            // Only parts that track dirtiness feed this component's dirty state.
            if (_comps[i] instanceof Dirty)
                _dirty.manage (_comps[i]);
        }
        return _panel;
    }

    public void activate (MappingInfoEditor mie, MappingInfo info,
        MappingInfoManager manager, MappingInfo owner)
    {
        // The panel is built first so the parts' components exist, and their dirty state is
        // managed, before they are activated.
        getComponent ();
        for (int i = 0; i < _comps.length; i++)
            _comps[i].activate (mie, info, manager, owner);
    }

    public void passivate ()
    {
        for (int i = 0; i < _comps.length; i++)
            _comps[i].passivate ();
    }

    public void release ()
    {
        for (int i = 0; i < _comps.length; i++)
            _comps[i].release ();
    }

    public void doValidation ()
    {
        // Parts are checked in array order. The first one that throws stops the check, and later
        // parts are not validated.
        for (int i = 0; i < _comps.length; i++)
            _comps[i].doValidation ();
    }

    public boolean isDirty ()
    {
        return _dirty.isDirty ();
    }

    public void addDirtyListener (DirtyListener listener)
    {
        _dirty.addDirtyListener (listener);
    }

    public void removeDirtyListener (DirtyListener listener)
    {
        _dirty.removeDirtyListener (listener);
    }
}
