package kodo.jdbc.integration.netbeans;

import com.belridex.conf.Configuration;

import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.cookies.EditCookie;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;

import serp.util.Localizer;

/**
 * Template wizard that writes a Kodo properties file. PropertiesPanel supplies the file name and
 * PropertiesEditPanel supplies the configuration.
 */
public class PropertiesIterator
    implements TemplateWizard.Iterator {

    private static Localizer _loc =  
        Localizer.forPackage(PropertiesIterator.class);

    public static final String PROP_NAME = "kodo_prop_template_name";
    public static final String PROP_CONF = "kodo_prop_template_conf";
    /**
     * Preferred size applied to every panel component in initialize.
     */
    public static final Dimension SIZE = new Dimension(600, 500);

    private Set _listeners = Collections.synchronizedSet(new HashSet());
    private transient int _index;
    private transient WizardDescriptor.Panel[] _panels;
    private transient TemplateWizard _wiz;
    private String[] _steps;

    public PropertiesIterator() {
    }


    /** 
     * Instantiates this wizard's template. <code>TemplateWizard</code> will call this
     * method when the user finishes the wizard.
     *
     * @param wiz the wizard to use for instantiating, contains all parameters requested
     *   in panels
     * @return the set of instantiated <code>DataObject</code>s 
     *   that represent the created object(s) <code>wiz</code>
     * @exception IOException if the instantiation fails, caused by
     *    <code>IOException</code> when working with the data system
     */
    public java.util.Set instantiate(TemplateWizard wiz)
	throws IOException {

	DataFolder targetDataFolder = wiz.getTargetFolder();
	final FileObject targetFolder = ((DataObject) targetDataFolder).getPrimaryFile ();

	String targetName = (String) wiz.getProperty(PROP_NAME);
	// The literal text "null" is treated like a missing name, and both fall back to
	// kodo.properties.
	if ((targetName == null) || ("null".equals(targetName)))
	    targetName = "kodo.properties";

	String uniqueName = targetName;
	int i = 1;
	// Appends _1, _2 and so on until the name is free. For example, if kodo.properties and
	// kodo.properties_1 both exist, the result is kodo.properties_2.
	while (targetFolder.getFileObject (uniqueName) != null) {
	    uniqueName = targetName + "_" + (i++);
	}

	final String name = uniqueName;
	// A one-element array lets the anonymous action return the created file to this method.
	final FileObject[] fos = new FileObject[1];

        final Configuration conf = (Configuration)wiz.getProperty(PROP_CONF);
	// Creating and writing the file run as one atomic filesystem action, so listeners see a single
	// change. The lock is always released, even if writing fails.
	FileSystem.AtomicAction action = new FileSystem.AtomicAction () {
            public void run () throws IOException {
                fos [0] = targetFolder.createData (name);
                FileLock lock = null;

                try {
                    lock = fos [0].lock ();
                    OutputStream os = fos [0].getOutputStream (lock);
                    os = new BufferedOutputStream(os);

                    // Passing false to toProperties is the library's own option; its exact meaning
                    // is not shown here.
                    Properties props = conf.toProperties(false);
                    props.store(os, _loc.get("properties-comment"));

                    os.flush();
                    os.close();
                } finally {
                    if (lock != null) {
                        lock.releaseLock ();
                    }
                }
            }
        };

	FileSystem fs = targetFolder.getFileSystem ();
	fs.runAtomicAction (action);

	// The file is found only after the atomic action has completed.
	final DataObject result =
	    DataObject.find (fos [0]);

	OpenCookie open = (OpenCookie) result.getCookie
	    (OpenCookie.class);

	// An OpenCookie is tried first. An EditCookie is the fallback, and if neither exists nothing
	// is opened.
	if (open != null)
	    open.open ();
	else {
	    EditCookie edit = (EditCookie) result.getCookie
		(EditCookie.class);

	    if (edit != null)
		edit.edit ();
	}

        return Collections.singleton(result);
    }


    /** 
     * Initializaton. This method is called
     * each time before the wizard panel is shown.
     * @param wiz wizard to use
     */
    public void initialize(TemplateWizard wiz) {
        _wiz = wiz;
        _index = 0;
        // fresh panels for each New, so they start from the settings as they are now
        _panels = createPanels();

	// Step names are created once and then reused each time the wizard is initialized again.
	if (_steps == null)
	    _steps = createSteps ();

	// Make sure list of steps is accurate.
	for (int i = 0; i < _panels.length; i++) {

	    // set the step names for all panels
	    if (_panels [i].getComponent () instanceof JComponent) {
		JComponent jc =
		    (JComponent) _panels [i].getComponent ();

		// Step #.
		jc.putClientProperty
		    ("WizardPanel_contentSelectedIndex", new Integer(i));

		// Step name (actually the whole list for reference).
		jc.putClientProperty
		    ("WizardPanel_contentData", _steps);
		((JComponent) _panels [i].getComponent ()).setPreferredSize (SIZE);
	    }
	}
    }
      
    /** 
     * Cleaning up. This method is called when
     * finishing the wizard.
     * @param wis the wizard this object was initalized previously
     */
    public void uninitialize(TemplateWizard wis) {
        _wiz = null;
        _panels = null;
    }

    /** 
     * Human presentable name of this iterator.
     * @return the name of this wizard
     */
    public String name() {
	return _loc.get("properties-iterator-name");
    }

    /** 
     * True if there is a next panel.
     * 
     * @return <code>true</code> if there is a next panel
     */
    public boolean hasNext() {
        // Valid values of _index run from 0 to panels.length - 1. nextPanel and previousPanel do
        // not check bounds, so they rely on the wizard calling hasNext and hasPrevious first.
        return _index < _panels.length - 1;
    }

    /** 
     * True if there is a previous panel.
     *
     * @return <code>true</code> if there is a previous panel
     */
    public boolean hasPrevious() {
        return _index > 0;
    }

    /** Move to the next panel.
     */
    public void nextPanel() {
        _index++;
    }

    /** Move to the previous panel.
     */
    public void previousPanel() {
        _index--;
    }

    /** 
     * Get the current panel.
     * @return the current panel
     */
    public WizardDescriptor.Panel current() {
        return _panels[_index];
    }

    /** Add a change listener for changes to state of this object.
     *
     * @param listener the listener to add
     */
    public final void addChangeListener(ChangeListener listener) {
	_listeners.add(listener);
    }

    /** Remove a change listener for changes to state of this object.
     * @param listener the listener to remove
     */
    public final void removeChangeListener(ChangeListener listener) {
	_listeners.remove(listener);
    }

    /**
     * Creates the panels to use in the wizard.  Subclasses can override
     * this method to control which panels are displayed.
     *
     * @return the panels to use
     */
    protected WizardDescriptor.Panel[] createPanels() {
        return new WizardDescriptor.Panel[] {
            new PropertiesPanel(),
	    new PropertiesEditPanel()
        };
    }

    /**
     * Creates the names of the steps corresponding to the default panels.
     * Subclasses should override this method in tandem with
     * <code>createPanels()</code>.
     *
     * @return the names of the steps that are displayed on the left-hand
     *         side of the wizard.
     */
    protected String[] createSteps() {
        return new String[] {
            PropertiesPanel.getStepName(),
	    PropertiesEditPanel.getStepName ()
        };
    }
}
