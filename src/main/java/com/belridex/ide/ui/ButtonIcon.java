package com.belridex.ide.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;

/**
 * An icon that can perform rudimentary button features.
 */
public class ButtonIcon
    implements Icon {

    /**
     * The icon is always painted through _visibleIcon; _hoverIcon caches the filtered image until
     * setIcon replaces the original.
     */
    private Icon _originalIcon;
    private Icon _hoverIcon;
    private LocationSensitiveIcon _visibleIcon;
    private Component _owner;

    /**
     * Kept in final fields so setOwner can remove the same instances it added to the previous
     * owner.
     */
    private final MouseListener _mouseListener = new ButtonIconMouseListener();
    private final MouseMotionListener _mouseMoutionListener = 
        new ButtonIconMouseMotionListener();

    private final EventListenerList _listeners = new EventListenerList();

    private ImageFilter _hoverFilter;
    private boolean _hovering = false;

    /**
     * Constructor.  A default hover filter is included.
     *
     * @param icon the icon to render
     * @param owner the owner of the icon, must be non-null
     */
    public ButtonIcon(Icon icon, Component owner) {
	this(icon, owner, true);
    }

    /**
     * Constructor.
     *
     * @param icon the icon to render
     * @param owner the owner of the icon, must be non-null
     * @param doHover whether  or not to include a default 
     * hover filter
     */
    public ButtonIcon(Icon icon, Component owner, boolean doHover) {
        // The filter is set only after the chained constructor runs, so the hover(false) call from
        // setIcon there returns early and the original icon is shown.
        this(icon, owner, (ImageFilter) null);
        if (doHover)
            setHoverFilter(createDefaultFilter());
    }

    /**
     * Constructor.
     *
     * @param icon the icon to render
     * @param owner the owner of the icon, must be non-null
     * @param brightenFilter the brightness percentage of the default
     * hover filter
     */
    public ButtonIcon(Icon icon, Component owner, 
        int brightenFilter) {
        this(icon, owner, (ImageFilter) null);
        setHoverFilter(createDefaultFilter(brightenFilter));
    }

    /** 
     * Constructor.
     * 
     * @param icon the icon to attach
     * @param owner the owner of the icon, must be non-null
     * @param hoverFilter the filter to apply to the icon 
     */
    public ButtonIcon(Icon icon, Component owner, ImageFilter hoverFilter) {
	// The owner is attached before the icon is set because hover() needs the owner to decide
	// whether to swap images.
	setOwner(owner);
	setIcon(icon);
	setHoverFilter(hoverFilter);
    }

    /**
     * Create the default hover filter.
     *
     * @return the created filter
     */
    protected ImageFilter createDefaultFilter() {
        // Uses 50 percent brightening.
        return createDefaultFilter(50);
    }

    protected ImageFilter createDefaultFilter(int brightenFilter) {
	// GrayFilter expects a percentage from 0 to 100; true makes the grayed image brighter.
	return new GrayFilter(true, brightenFilter);
    }

    /**
     * Add a new action listener to this icon.
     *
     * @param listener the listener to add
     */
    public void addActionListener(ActionListener listener) {
        // The ActionListener class is resolved once and cached in the static field, which keys the
        // listener list.
        _listeners.add(
            (actionListenerClass == null) ? actionListenerClass = 
            classForName("java.awt.event.ActionListener") : actionListenerClass, 
            listener);
    }

    /**
     * Remove an existing action listener.  This method may have no
     * effect if the listener was not added to the icon.
     *
     * @param listener the listener to remove
     */
    public void removeActionListener(ActionListener listener) {
        _listeners.remove(
            (actionListenerClass == null) ? actionListenerClass = 
            classForName("java.awt.event.ActionListener") : actionListenerClass, 
            listener);
    }

    /**
     * Set the owner of the icon.  Note that the owner will only ever
     * start processing events after this point.  No old events will
     * ever be processed in retrospect.
     */
    public void setOwner(Component owner) {
	// Detaches from the previous owner so it no longer drives hover or clicks; a null owner is
	// accepted and simply leaves the icon unattached.
	if (_owner != null) {
	    _owner.removeMouseMotionListener(_mouseMoutionListener);
	    _owner.removeMouseListener(_mouseListener);
	}
	_owner = owner;
	if (_owner != null) {
	    _owner.addMouseMotionListener(_mouseMoutionListener);
	    _owner.addMouseListener(_mouseListener);
	}
    }

    /**
     * Set the icon to represent.
     *
     * @param icon the icon
     */
    public void setIcon(Icon icon) {
	// Hover state is cleared before replacing the icon so that hover(isHovering) is not skipped as
	// unchanged and rebuilds the hover image from the new icon.
	boolean isHovering = _hovering;
	_hovering = false;
	_originalIcon = icon;
	// Drops the cached hover image so it is regenerated from the new original.
	_hoverIcon = null;
	_visibleIcon = new LocationSensitiveIcon(_originalIcon);
	hover(isHovering);
    }
    
    // ------------------------------------------------------------
    // Delegated Icon implementation
    // ------------------------------------------------------------

    public int getIconHeight() {
	return _visibleIcon.getIconHeight();
    }
    
    public int getIconWidth() {
	return _visibleIcon.getIconWidth();
    }
    
    public void paintIcon(Component c, Graphics g, int x, int y) {
	_visibleIcon.paintIcon(c, g, x, y);
    }

    // ------------------------------------------------------------
    // Hover stuff
    // ------------------------------------------------------------

    /**
     * Set the filter to apply to the icon when the mouse touches it.
     *
     * @param filter the filter to apply
     */
    public void setHoverFilter(ImageFilter filter) {
	_hoverFilter = filter;
    }

    /**
     * Get the filter to apply to the icon when the mouse touches it.
     *
     * @return the filter to apply
     */
    public ImageFilter getHoverFilter() {
	return _hoverFilter;
    }

    /**
     * Utility method to set the hover state.
     */
    private void hover(boolean doHover) {
	// nothing to do without a filter or while the owner is not showing
	if (_hoverFilter == null || _owner == null || !_owner.isShowing())
	    return;
	// Skipping an unchanged state avoids a repaint on every mouse move.
	if (doHover == _hovering)
	    return;
	if (doHover) {
	    _visibleIcon = new LocationSensitiveIcon(getHoverIcon());
	} else {
	    _visibleIcon = new LocationSensitiveIcon(_originalIcon);
	}
	_hovering = doHover;
	// The whole owner is repainted because the icon's position within it is not known here.
	_owner.repaint();
    }

    /**
     * Create a hover icon if one does not already exist.
     */
    private Icon getHoverIcon() {
	if (_originalIcon == null)
	    return null;
	if (_hoverIcon != null)
	    return _hoverIcon;

	// create and paint an image to the size of the original icon
	int w = _originalIcon.getIconWidth();
	int h = _originalIcon.getIconHeight();
	// BufferedImage rejects a zero or negative size, so an original icon with no width or height
	// throws here. The alpha channel keeps transparent areas transparent.
	BufferedImage image = new BufferedImage(w, h, 
						BufferedImage.TYPE_4BYTE_ABGR);
	Graphics g = image.getGraphics();
	_originalIcon.paintIcon(null, g, 0, 0);
	g.dispose();

	// apply the filter to the image
	ImageProducer source = image.getSource();
	source = new FilteredImageSource(source, _hoverFilter);
	Image filtered = Toolkit.getDefaultToolkit().createImage(source);

	// create a new icon from the filtered image
	return _hoverIcon = new ImageIcon(filtered);
    }

    /**
     * This class implements mouse motion handling for the icon.
     */
    private final class ButtonIconMouseMotionListener
        implements MouseMotionListener {
        public void mouseDragged(MouseEvent e) {}
        public void mouseMoved(MouseEvent e) {
	    if (_hoverFilter == null)
		return;
	    // Hover depends on whether the pointer is over the painted icon, not merely anywhere
	    // inside the owner.
	    hover((_visibleIcon != null && _visibleIcon.contains(e)));
        }
    }

    /**
     * This class implements mouse event handling for the icon.
     */
    private final class ButtonIconMouseListener
        implements MouseListener {
        public void mouseReleased(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {
	    if (_hoverFilter == null)
		return;
	    hover((_visibleIcon != null && _visibleIcon.contains(e)));
        }
        public void mouseExited(MouseEvent e) {
	    if (_hoverFilter == null)
		return;
	    // An exit normally falls outside the icon, which clears the hover state.
	    hover((_visibleIcon != null && _visibleIcon.contains(e)));
        }
        public void mouseClicked(MouseEvent e) {
	    // Clicks elsewhere on the owner are ignored.
	    if (_visibleIcon == null || !_visibleIcon.contains(e))
		return;
	    // Only clicks with the left button fire actions.
	    if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
		return;
	    
	    Object[] listeners = _listeners.getListenerList();
            // The list holds class/listener pairs, so it is walked two entries at a time from the
            // end; the most recently added listener is notified first.
            for (int i=listeners.length-2; i>=0; i-=2) {
		if (listeners[i] == ((actionListenerClass == null) ? 
				      actionListenerClass = 
				      classForName("java.awt.event.ActionListener") : 
				      actionListenerClass)) {
		    ((ActionListener) listeners[i+1]).actionPerformed
			(new ActionEvent(ButtonIcon.this, 
					 ActionEvent.ACTION_PERFORMED, 
					 ""));
	        }
	    }
        }
    }
    static Class actionListenerClass;
    static Class classForName(String className){
      try {
        return Class.forName(className); 
      }catch(ClassNotFoundException e) {
        // The checked exception is turned into an error so callers need no handler.
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
