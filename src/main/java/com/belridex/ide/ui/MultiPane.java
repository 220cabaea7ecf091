package com.belridex.ide.ui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.util.GenericListener;
import com.belridex.ide.util.SLabel;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import serp.util.Localizer;

/**
 * A component that is one panel of many that belong to a {@link MultiPaneComponent}.
 * Specific types of <code>MultiPane</code>s may collect various properties
 * and allow the user to update or set those properties; those properties are
 * accessible by the caller as a map, when the user clicks the "finish" button
 * on the MultiPaneComponent containing this <code>MultiPane</code>.
 * 
 */
public interface MultiPane
    {    
    /**
     * Return the Component to show to the user.
     */
    public JComponent getComponent();
    
    /**
     * Return the title of this wizard panel.
     */
    public String getTitle();
    
    /**
     * Return a descriptor for this wizard panel.
     */
    public String getDescription();
    /**
     * Called after the wizard shows this pane.
     * The map (if non-null) contains the values most recently edited
     * by the user in any pane.
     * The keys and values in this map depend on the specific 
     * <code>MultiPane</code>
     * implementation.
     */
    void activate(Map props);
    
    /**
     * Called after the wizard leaves this pane. 
     * A map with current values should be returned. The
     * keys and values in this map depend on the specific
     * <code>MultiPane</code> implementation.
     */
    Map passivate();
    /**
     * Given a valid, non-null instance of a <code>MultiPane.ValidationListener</code>,
     * add it to be notified of pane validation status.
     */
    public void addValidationListener(ValidationListener listener);
    
    /**
     * Given a valid, non-null, previously added instance of a
     * <code>MultiPane.ValidationListener</code>,
     * remove it.
     */
    public void removeValidationListener(ValidationListener listener);
    
    /**
     * Interface for listening to pane validation events.
     */
    public static interface ValidationListener
        {
        /**
         * Called when a pane's validation has become true or false.
         * 
         * @param valid true if the pane is valid (on the basis of default rules
         * or user-defined rules) or not.
         * @param pane the pane
         */
        public void validateChanged(boolean valid, MultiPane pane);
        }
        
    /**
     * An abstract implementation for registering listeners
     * and firing validation events.
     */
    public static class ValidationAdapter
        {
        /**
         * A HashSet, so adding the same listener twice registers it once, and listeners are
         * notified in no fixed order. The set is also the lock for every access.
         */
        private Set _listeners = new HashSet();
    
        /**
         * Listeners run while the set's lock is held. A listener must not add or remove listeners
         * on this adapter from inside validateChanged, because the set would change under its own
         * iterator. Events fire on every call, even when validity has not changed.
         */
        public void fireValidationEvent(boolean valid, MultiPane pane)
            {
            synchronized (_listeners)
                {
                for (Iterator i = _listeners.iterator(); i.hasNext(); )
                    {
                    ((MultiPane.ValidationListener)i.next()).validateChanged(valid, pane);
                    }
                }
            }
            
        public void addValidationListener(ValidationListener listener)
            {
            synchronized (_listeners)
                {
                _listeners.add(listener);
                }
            }
            
        public void removeValidationListener(ValidationListener listener)
            {
            synchronized (_listeners)
                {
                _listeners.remove(listener);
                }
            }
        }
    /**
     * A base pane that holds a title and a description.
     */
    public static abstract class AbstractPane
        extends MultiPane.ValidationAdapter
        implements MultiPane
        {
        private String title;
        private String description;
        
        public AbstractPane(String title)
            {
            // The description defaults to an empty string, not null.
            this(title, "");
            }

        public AbstractPane(String title, String description)
            {
            // These setters can be overridden and run before any subclass field is assigned.
            // AbstractComponentPane.setTitle therefore finds no component yet, and
            // FormPane.getComponent sees a null builder.
            setTitle(title);
            setDescription(description);
            }

        public void setTitle(String title)
            {
            this.title = title;
            }

        public String getTitle()
            {
            return title;
            }
        
        public void setDescription(String description)
            {
            this.description = description;
            } 
        
        public String getDescription()
            {
            return description;
            } 

        public abstract Map passivate();
        
        public abstract void activate(Map map);
        
        public abstract JComponent getComponent();
        }
        
    /**
     * A pane that wraps another component that is used internally
     * as the component to display to the user.
     */
    public static class AbstractComponentPane
        extends MultiPane.AbstractPane
        {
        /**
         * This is the very map handed to activate, not a copy. Edits made through getArguments
         * land in the caller's map, and passivate returns that map to the next pane.
         */
        private Map args;
        private JComponent component;
        
        public AbstractComponentPane(String name, String description)
            {
            super(name, description);
            }
            
        public AbstractComponentPane(String name, String desc, JComponent comp)
            {
            this(name, desc);
            setComponent(comp);
            }

        /**
         * Final because a constructor calls it, so a subclass cannot intercept it before its own
         * fields are set.
         */
        public final void setComponent(JComponent comp)
            {
            component = comp;
            }
        
        public JComponent getComponent()
            {
            return component;
            }
            
        public void setTitle(String title)
            {
            super.setTitle(title);
            if (getComponent() != null)
                getComponent().setName(title);
            }
        
        public void activate(Map args)
            {
            this.args = args;
            // A plain component pane has nothing to check, so it always reports valid. The host
            // needs some event during activate to enable Next or Finish.
            fireValidationEvent(true, this);
            }
        
        public Map getArguments()
            {
            return args;
            }
            
        public Map passivate()
            {
            // Returns null if the pane was never activated.
            return args;
            }
        }

    /**
     * A component pane that is based on using a FormBuilder
     * to construct the GUI component that will be used
     * internally.
     */
    public static class FormPane
        extends AbstractComponentPane
        implements MultiPane
        {
        protected final DefaultFormBuilder builder;
        
        public FormPane(String name, String description, String colSpec, String rowSpec)
            {
            this(name, description, new DefaultFormBuilder(new FormLayout(colSpec, rowSpec)));
            }
            
        public FormPane(String name, String description, DefaultFormBuilder builder)
            {
            super(name, description);
            this.builder = builder;
            // The builder must be non-null here, because it is dereferenced during construction.
            builder.setDefaultDialogBorder();
            }
            
        public JComponent getComponent()
            {
            // Builds the panel on the first call and caches it. The builder test matters because
            // the superclass constructor can reach this method before builder is assigned.
            if (super.getComponent() == null && builder != null)
                setComponent(builder.getPanel());
            return super.getComponent();
            }
        }

    /**
     * A multipane component which wraps a swing component
     * and displays it to the user
     */
    public static class HTMLComponentPane
        extends AbstractComponentPane
        implements MultiPane
        {
        public HTMLComponentPane(String name, String desc, URL file)
            {
            super(name, desc, init(file));
            }

        public HTMLComponentPane(String name, String desc, String html)
            {
            super(name, desc, init(new HTMLPane(html)));
            }

        public HTMLComponentPane(String name, String desc, Localizer loc, String key)
            {
            super(name, desc, init(new HTMLPane(loc.get(key))));
            }

        public HTMLComponentPane(String name, String desc, JComponent msg)
            {
            super(name, desc, init(msg));
            }

        /**
         * Static because it is evaluated as an argument to super(...), before the instance exists.
         * A page that fails to load shows the exception text instead of failing construction.
         */
        private static JComponent init(URL url)
            {
            HTMLPane html;
            try
                {
                html = new HTMLPane(url);
                }
            catch (Exception e)
                {
                html = new HTMLPane(e.toString());
                }
            return init(html);
            }

        private static JComponent init(JComponent html)
            {
            // Content never scrolls horizontally; only vertical scrolling appears when needed.
            JScrollPane scroll = new XScrollPane(html, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            JComponent panel = new XPanel(new BorderLayout());
            panel.add(scroll, BorderLayout.CENTER);
            return panel;
            }
        }

    /**
     * A multipane component which lays out labeled swing components
     * in a form and displays it to the user
     */
    public static class FormComponentPane
        extends AbstractComponentPane
        implements MultiPane
        {
        private JComponent[] components;

        public FormComponentPane(String name, String description)
            {
            super(name, description);
            }

        public FormComponentPane(String name, String description, 
            SLabel[] labels, JComponent[] comps)
            {
            this(name, description);
            setFormComponents(labels, comps);
            }
            
        public FormComponentPane(String name, String description, 
            String[] labels, JComponent[] comps)
            {
            this(name, description);
            setFormComponents(labels, comps);
            }

        public void setFormComponents(JComponent[] comps)
            {
            // Labels come from the component names, so a component with no name gets a null label.
            String[] labels = new String[comps.length];
            for (int i = 0; i < comps.length; i++)
                labels[i] = comps[i].getName();
            setFormComponents(labels, comps);
            }
            
        public void setFormComponent(JComponent comp)
            {
            setFormComponents(new JComponent[] { comp });
            }

        public void setFormComponents(String[] labels, JComponent[] comps)
            {
            SLabel[] slabels = new SLabel[labels.length];
            for (int i = 0; i < labels.length; i++)
                slabels[i] = new SLabel(labels[i], "");
            setFormComponents(slabels, comps);
            }

        public void setFormComponents(SLabel[] labels, JComponent[] comps)
            {
            // Assigned before the listeners and the initial checks, because checkComponent
            // iterates this array. The comps array needs at least as many entries as the labels
            // array.
            components = comps;
            setComponent(init(labels, comps));
            // Listeners are installed on each new component and never removed here. Components
            // from an earlier call keep firing, but they check only the current array.
            for (int i = 0; i < comps.length; i++)
                {
                final JComponent comp = comps[i];
                GenericListener l = new GenericListener(comp)
                    {
                    public void eventOccurred()
                        {
                        checkComponent(comp);
                        }
                    };
                l.install();
                }
            // Fires one event per component. If no listener is registered yet, as during
            // construction, these events go nowhere.
            for (int i = 0; i < comps.length; i++)
                checkComponent(comps[i]);
            }

        protected final void checkComponent(JComponent comp)
            {
            // Every component is rechecked, not only comp, so one change can flip validity for the
            // whole form.
            boolean valid = true;
            // the pane is valid only if every component validates
            for (int i = 0; i < components.length; i++)
                valid = valid && validateComponent(components[i]);
            fireValidationEvent(valid, this);
            }
            
        protected boolean validateComponent(JComponent comp)
            {
            // Accepts everything; override it to impose per-component rules.
            return true;
            }

        private static FormPanel init(SLabel[] labels, JComponent[] comps)
            {
            FormPanel panel = new FormPanel();
            for (int i = 0; i < labels.length; i++)
                panel.addComponent(labels[i], comps[i], false, 1, true, false);
            return panel;
            }
        }

    /**
     * A pane with a single text field whose text is stored in the
     * argument map under the given property key.
     */
    public static class SingleTextFieldPanel
        extends FormComponentPane
        implements MultiPane
        {
        private final XTextField text;
        private final String property;
        
        public SingleTextFieldPanel(String name, String description, SLabel label, final String property)
            {
            super(name, description);
            this.property = property;
            // The text field is created inside the argument list so the final field is assigned in
            // the same expression. The property is set first so fieldChanged uses the right key.
            setFormComponents(new SLabel[] { label }, new JComponent[] { text = initTextField() });
            }

        protected XTextField initTextField()
            {
            final XTextField field = new XTextField();
            field.getDocument().addDocumentListener(new DocumentListener()
                {
                public void insertUpdate(DocumentEvent e)
                    {
                    // Updates go through the field parameter, because text is still unassigned
                    // while initTextField runs in the constructor.
                    fieldChanged(field);
                    }
                public void removeUpdate(DocumentEvent e)
                    {
                    fieldChanged(field);
                    }
                public void changedUpdate(DocumentEvent e)
                    {
                    fieldChanged(field);
                    }
                });
            // No arguments exist yet, so this call only reports the initial validity: an empty
            // field is invalid.
            fieldChanged(field);
            return field;
            }

        protected boolean checkText(JTextField field)
            {
            return field.getText() != null && field.getText().length() > 0;
            }
            
        private void fieldChanged(JTextField field)
            {
            // Each edit is written straight into the shared argument map, so the value survives
            // even if passivate copies nothing.
            if (getArguments() != null && field != null)
                getArguments().put(property, field.getText());
            fireValidationEvent(checkText(field), this);
            }

        public void activate(Map map)
            {
            // super.activate stores the new map, so the read below uses it. It also fires
            // valid=true, which the fieldChanged call below then corrects.
            super.activate(map);
            if (getArguments() != null && text != null)
                {
                // A value stored under this property must be a String, or the cast fails.
                String val = (String)getArguments().get(property);
                if (val != null)
                    text.setText(val);
                }
            // Reports the real validity and writes the current text into the new map. This also
            // covers a map with no value for the property, where no document event fires.
            fieldChanged(text);
            }
            
        public Map passivate()
            {
            Map args = super.passivate();
            return args;
            }
        }
    }
