package kodo.jdbc.ide.meta.wizard;

import com.belridex.ide.ui.MultiPane;
import com.belridex.ide.ui.MultiPaneComponent;
import com.belridex.ide.util.IdeUtils;

import java.awt.Component;
import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataGenerator;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;

import serp.util.Files;
import serp.util.Localizer;
import serp.util.Strings;

/**
 * <p>Wizard to build metadata.</p>
 */
public class  MetaDataWizard {

    private static final Localizer _loc = Localizer.forPackage
        (MetaDataWizard.class);

    /**
     * Constant for a one-to-one mapping between package name and metadata
     * file: <code>package-name/package.jdo</code>.
     */
    public static final int PACKAGE = 1;

    /**
     * Constant for a one-to-one mapping between class name and metadata
     * file: <code>package-name/class-name.jdo</code>.
     */
    public static final int CLASS = 2;

    /**
     * Constant for all metadata in a single file:
     * <code>system.jdo</code> in the given directory.
     */
    public static final int SYSTEM = 3;

    /**
     * Validation level handed to each new repository through setValidate.
     */
    static final int VALIDATE = ClassMetaData.VALIDATE_NONE;

    private Set _listeners = new HashSet();

    private final Set _metas = new HashSet();
    private JDOConfiguration _conf;
    private JDOMetaDataRepository _repos;
    private MultiPaneComponent _multi;
    private ClassLoader _loader;
    private int _type;

    public MetaDataWizard(JDOConfiguration conf, ClassLoader loader) {
	_conf = conf;
	_loader = loader;
	_type = PACKAGE;
    }

    /**
     * File generation strategy.
     */
    public void setType(int type) {
	_type = type;
    }

    public int getType() {
	return _type;
    }

    /**
     * The component that holds the panes.
     */
    public MultiPaneComponent getMultiPaneComponent() {
	return _multi;
    }	

    /**
     * Call this if you are embedding the multi pane component yourself 
     * to get the wizard to do its magic.
     */
    public void  activateAsChild() {
	// Each activation starts a fresh repository, so metadata from an earlier run is not in it.
	_repos = new JDOMetaDataRepositoryImpl(_conf);
	_repos.setValidate(VALIDATE);
	MultiPane[] panes = generatePanes(_conf, _loader);

	_multi = new MultiPaneComponent(panes);
	_multi.activateAsChild();
      
    }

    /**
     * Show the wizard panes to the user. Returns the built repository,
     * or null if the user cancelled.
     */
    public JDOMetaDataRepository buildMetaData(Component owner) {
	_repos = new JDOMetaDataRepositoryImpl(_conf);
	_repos.setValidate(VALIDATE);
	MultiPane[] panes = generatePanes(_conf, _loader);

	_multi = new MultiPaneComponent(panes);

	_multi.setMinimumSize(IdeUtils.getDim(_loc, "metawizard-min"));
	_multi.setMaximumSize(IdeUtils.getDim(_loc, "metawizard-max"));

	Map values = _multi.show(owner, _loc.get("metawizard-name"));
	// Compared by identity against the CANCEL sentinel map that show returns.
	if (MultiPaneComponent.CANCEL == values)
	    return null;
	return _repos;
    }

    /**
     * @param conf Configuration you can use to access the generator.
     */
    protected MultiPane[] 
	generatePanes(JDOConfiguration conf, ClassLoader loader) {
	// Superclasses are assumed persistent and non-persistent members are not ignored when
	// generating metadata.
	JDOMetaDataGenerator gen = _conf.newMetaDataGenerator();
	gen.setAssumePCSuperclass(true);
	gen.setIgnoreNonPersistent(false);

	MultiPane[] panes = new MultiPane[] {
	    new TypeChooser(this),
	    new ClassChooser(this, gen, _loader)
	};

	return panes;
    }

    /**
     * The constructed metadata repository.
     */
    public JDOMetaDataRepository getRepository() {
        return _repos;
    }

    /**
     * The metadata is kept both in the wizard's own set and in the repository. Listeners are
     * called while the set's lock is held, so a callback must not add or remove listeners.
     */
    void addMetaData(ClassMetaData meta) {
	_metas.add(meta);
	_repos.addMetaData(meta);
        synchronized (_listeners) {
            for (Iterator i = _listeners.iterator(); i.hasNext();)
                ((RepositoryListener) i.next()).metaAdded(meta);
        }
    }

    void removeMetaData(ClassMetaData meta) {
        _metas.remove(meta);
        _repos.removeMetaData(meta);
        synchronized (_listeners) {
            for (Iterator i = _listeners.iterator(); i.hasNext();)
                ((RepositoryListener) i.next()).metaRemoved(meta);
        }
    }
    
    public void addRepositoryListener(RepositoryListener listener) {
        synchronized (_listeners) {
            _listeners.add(listener);
        }
    }
    
    public void removeRepositoryListener(RepositoryListener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }
    
    /**
     * Assign metadata to the correct files to comply with the current
     * strategy.
     *
     * @see #getMetaDatas
     * @return the set of files that were assigned
     */
    public File[] assignFiles(File dir) {
	return assignFiles(getMetaDatas(), dir);
    }

    /**
     * Superclass links to metadata or classes that this wizard did not create are cleared, so
     * written files refer only to their own classes. This changes the metadata objects themselves.
     */
    private ClassMetaData[] getMetaDatas() {
	// clear superclass references that point outside the metadata
	// created by this wizard
	Collection metas = new HashSet(_metas);
	Collection metaClasses = new HashSet();
	Iterator i;
	for (i = metas.iterator(); i.hasNext();)
	    metaClasses.add(((ClassMetaData) i.next()).getDescribedType());
	for (i = metas.iterator(); i.hasNext();) {
	    ClassMetaData cmd = (ClassMetaData) i.next();
	    if (cmd.getPCSuperclassMetaData() != null 
		&& !metas.contains(cmd.getPCSuperclassMetaData()))
		cmd.setPCSuperclassMetaData(null);
	    if (cmd.getPCSuperclass() != null
		&& !metaClasses.contains(cmd.getPCSuperclass()))
		cmd.setPCSuperclass(null);
	}
	return _repos.getMetaDatas();
    }

    /**
     * @param metas the metadata objects to assign
     */
    public File[] assignFiles(ClassMetaData[] metas, File dir) {
	File[] files;
	Collection fileList = new LinkedList();
	String pkg;
	File file;
	// Example: classes a.b.X, a.b.Y and c.Z give two package.jdo files under PACKAGE, three class
	// files under CLASS, and one system.jdo under SYSTEM.
	switch (_type) {
	case PACKAGE: {
	    Class type;
	    Set packages = new HashSet();
	    for (int i = 0; i < metas.length; i++) {
		type = metas[i].getDescribedType();
		packages.add(Strings.getPackageName(type));
	    }

	    // Package order follows HashSet iteration, so the order of the returned files is not
	    // fixed.
	    Iterator i = packages.iterator();
	    while (i.hasNext()) {
		pkg = i.next().toString();
		file = new File(Files.getPackageFile(dir, pkg, true),
		    "package.jdo");
		fileList.add(file);

		for (int j = 0; j < metas.length; j++) {
		    // use string comparison instead of recalculating type
		    if (pkg.equals(Strings.getPackageName(metas[j]
			.getDescribedType())))
			metas[j].setSourceFile(file);
		}
	    }
	    break;
	}
	case CLASS:
	    for (int i = 0; i < metas.length; i++) {
		Class type = metas[i].getDescribedType();
		pkg = Strings.getPackageName(type);
		file = new File(Files.getPackageFile(dir, pkg, true),
		    Strings.getClassName(type) + ".jdo");
		fileList.add(file);
		metas[i].setSourceFile(file);
	    }
	    break;
	case SYSTEM:
	    // SYSTEM always returns exactly one file, even for an empty array, while PACKAGE and CLASS
	    // return none.
	    file = new File(dir, "system.jdo");
	    for (int i = 0; i < metas.length; i++)
		metas[i].setSourceFile(file);
	    fileList.add(file);
	    break;
	default:
	    // Any type value other than the three constants, accepted by setType, fails only here.
	    throw new IllegalStateException();
	}
	files = (File[]) fileList.toArray(new File[fileList.size()]);
	return files;
    }

    public static interface RepositoryListener {
        public void metaAdded(ClassMetaData meta);
        public void metaRemoved(ClassMetaData meta);
    }
}
