/*
 * A Swing text field for typing fully qualified class names, which it checks against a given class
 * loader. Each document edit re-runs checkText, which looks the name up without initializing the
 * class and sets the text color to match. doValidation applies the same check but throws instead.
 * The select action opens ClassPicker for one class or several and writes their names into the
 * field. A non-null loader is required, and the constructor wires up drag-and-drop, the document
 * listener and syncing of the action's enabled state.
 */
package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XFrame;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.util.TypeTransferable;
import com.belridex.ide.util.Validator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import serp.util.Localizer;

/**
 * A text field for choosing classes.
 */
public class ClassTextField
    extends ChooserTextField implements javax.swing.event.DocumentListener, Validator
{
    private static Localizer _loc = Localizer.forPackage(ClassTextField.class);

    /**
     * The DND type for this object.
     */
    public static final String DND_TYPE = "class";


    /**
     * When true, null, empty or whitespace-only text counts as valid in checkText.
     */
    private boolean _allowNull = true;

    // As opposed to allowing nulls, this lets you allow multiple class
    // selection and thus multiple class text strings in the textfield.

    boolean _allowMultipleClasses = false;

    /**
     * Used for name lookups here and passed to ClassPicker; never null once the constructor
     * finishes.
     */
    ClassLoader _loader;

    private Color _invalid = Color.red.brighter();
    private Color _valid = Color.black;

    public ClassTextField(ClassLoader loader) {
        this((String) null, loader);
    }

    public ClassTextField(Class initialValue, ClassLoader loader) {
        this(initialValue, loader, 0);
    }

    /**
     * A null Class becomes null initial text rather than a name.
     */
    public ClassTextField(Class initialValue, ClassLoader loader, int col) {
        this((initialValue == null) ? null : initialValue.getName(),
            loader, col);
    }

    public ClassTextField(String initialValue, ClassLoader loader) {
        this(initialValue, loader, 0);
    }

    public ClassTextField(String initialValue, ClassLoader loader, int col) {
        super(initialValue, col);

        // A null loader is rejected here, so later lookups can rely on _loader.
        if (loader == null)
            throw new IllegalStateException();

        _loader = loader;

        TypeTransferable.installTypeListener(DND_TYPE, this);

        getDocument().addDocumentListener(this);
        // The superclass sets the initial text before this field listens to its document, so the
        // text is checked once here to give it the right color.
        checkText();

        // Keeps the select action enabled only while the field itself is enabled.
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("enabled".equals(e.getPropertyName()))
                    _selectClassAction.setEnabled(isEnabled());
            }
        });
    }

    /**
     * Joins the non-null class names with commas, skipping null entries. For example, {String,
     * null, Integer} becomes "java.lang.String,java.lang.Integer". A null array yields empty text.
     * The caret goes back to 0 so the start of the text is shown.
     */
    protected void selectClasses(Class[] selected) {
        String classString = "";

        for (int i = 0; ((selected != null) && (i < selected.length)); i++) {
            if (selected[i] != null) {
                classString = (classString + (i > 0 ? "," : "") +
                    (selected[i]).getName());
            }
        }

        setText(classString);
        setCaretPosition(0);
    }

    public boolean getAllowNull() {
        return _allowNull;
    }

    public void setAllowNull(boolean val) {
        _allowNull = val;
    }

    private Action _selectClassAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            try {
                Class[] c;

                if (_allowMultipleClasses)
                    c = ClassPicker.pickClasses(ClassTextField.this,
                        _loader);
                else
                    c = new Class[]{ClassPicker.pickClass(ClassTextField.this,
                        _loader)
                    };

                // A result whose first entry is null leaves the text unchanged.
                if ((c != null) && (c.length > 0) && (c[0] != null))
                    selectClasses(c);
            }
            catch (Exception ex) {
            }
        }
    };

    public Action getSelectClassAction() {
        return _selectClassAction;
    }

    public Action getSelectAction() {
        return getSelectClassAction();
    }

    /**
     * Passes false to forName, so the class is loaded but not initialized. Any failure, including
     * text that names no class, returns null.
     */
    public Class getClassValue() {
        try {
            return Class.forName(getText(), false, _loader);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same check as the text coloring, so a field shown in the valid color passes.
     */
    public void doValidation() {
        if (!checkText())
            throw new Validator.ValidationException(
                _loc.get("classtextfield-error", getText()), this);
    }

    public void setValidColor(Color c) {
        _valid = c;
    }

    public void setInvalidColor(Color c) {
        _invalid = c;
    }

    private boolean checkText() {
        boolean valid = false;

        // Blank text is accepted up front. The lookup below still runs, and only
        // ClassNotFoundException is caught, so an accepted blank stays valid.
        if (_allowNull && ((getText() == null)
            || "".equals(getText().trim())))
            valid = true;

        try {
            Class.forName(getText(), false, _loader);
            valid = true;
        }
        catch (ClassNotFoundException e) {
        }

        // The color updates on every check, including calls from doValidation.
        if (valid)
            setForeground(_valid);
        else
            setForeground(_invalid);

        return valid;
    }

    /**
     * Sets whether or not this text field should allow more than
     * one class to selected.
     */
    public void setAllowMultipleClasses(boolean allowMultipleClasses) {
        _allowMultipleClasses = allowMultipleClasses;
    }

    public boolean getAllowMultipleClasses() {
        return _allowMultipleClasses;
    }

    /**
     * All three document callbacks re-check the text, so the color tracks every insert, removal
     * and attribute change.
     */
    public void insertUpdate(javax.swing.event.DocumentEvent de) {
        checkText();
    }

    public void changedUpdate(javax.swing.event.DocumentEvent de) {
        checkText();
    }

    public void removeUpdate(javax.swing.event.DocumentEvent de) {
        checkText();
    }

    /**
     * Demo frame with three fields: one holding a real class name, one holding the unknown name
     * "blah" (shown in the invalid color), and one starting empty.
     */
    public static void main(String[] args) {
        JFrame frame = new XFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel panel = new XPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setPreferredSize(new Dimension(500, 100));
        frame.setContentPane(panel);
        frame.getContentPane().add
            (new ClassTextField(ClassTextField.class.getName(),
                ClassTextField.class.getClassLoader()).getSelectPanel());

        frame.getContentPane().add
            (new ClassTextField("blah", ClassTextField.class.getClassLoader(),
                10).getSelectPanel());

        frame.getContentPane().add
            (new ClassTextField(ClassTextField.class.getClassLoader())
            .getSelectPanel());

        frame.pack();
        frame.show();
    }
}
