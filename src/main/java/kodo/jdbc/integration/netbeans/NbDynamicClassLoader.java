/*
 * Builds classes at load time from the IDE source model rather than from class files. findClass
 * reads a class element's superclass and fields and generates bytecode declaring those fields.
 * findResource maps resources found through an IDE class loader back to local file URLs. A static
 * resolver combines one of these loaders with this class's own loader and the thread's context
 * loader in a multi class loader, and hands that out as the class resolver.
 */
package kodo.jdbc.integration.netbeans;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;

import kodo.util.ClassResolver;

import org.openide.execution.NbClassLoader;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.URLMapper;
import org.openide.src.ClassElement;
import org.openide.src.FieldElement;
import org.openide.src.Identifier;
import org.openide.src.MemberElement;
import org.openide.src.Type;

import serp.bytecode.BCClass;
import serp.bytecode.BCClassLoader;
import serp.bytecode.BCField;
import serp.bytecode.Project;
import serp.util.MultiClassLoader;
import serp.util.Strings;

/**
 * Load classes dynamically for class repository entries that use
 * the NetBeans source model. That is, for classes with no 
 * associated class file.
 */
public final class NbDynamicClassLoader
    extends ClassLoader {

    private final Project _project = new Project();
    /**
     * Created over the same project as _project, with this class's loader as its parent only when
     * useParent is true.
     */
    private final BCClassLoader _loader;    
    private NbClassLoader _resource; 
    
    public NbDynamicClassLoader() {
	this(false);
    }
    
    public NbDynamicClassLoader(boolean useParent) {
	// The parent is the loader of this class, so under normal delegation only classes that loader
	// cannot find reach findClass.
	super(NbDynamicClassLoader.class.getClassLoader());
	if (useParent)
	    _loader = new BCClassLoader(_project, getClass().getClassLoader());
	else
	    _loader = new BCClassLoader(_project);	
	_resource = new NbClassLoader();
    }

    /**
     * Returns null at each failed step: no resource from the IDE loader, no file object for its
     * URL, or a file object with no local file. Otherwise it returns the first file object's local
     * file as a file URL.
     */
    protected URL findResource(String name) {
	URL url = _resource.getResource(name);
	
	if (url == null)
	    return null;

	FileObject[] fos = URLMapper.findFileObjects(url);
	
	if (fos == null || fos.length < 1)
	    return null;
	
	File file = FileUtil.toFile(fos[0]);
	if (file == null)
	    return null;
	
	try {
	    return file.toURL();
	} catch (MalformedURLException mue) {
	    return null;
	}
    }   

    protected Class findClass(String name)
	throws ClassNotFoundException {

	// Names that resolve without the source model return before any bytecode is generated.
	Class prim = checkSystemClass(name);
	
	if (prim != null)
	    return prim;

	ClassElement ce = ClassElement.forName(name);	
	if (ce == null)
	    throw new ClassNotFoundException(name);

	// The class is built only from the source element's superclass and fields; no methods are
	// generated.
	BCClass bc = _project.loadClass(name, null);
	Identifier superName = ce.getSuperclass();
	
	// A superclass is set unless it is absent or names Object, in which case the generated class
	// keeps its default superclass.
	if (superName != null
	    && !"Object".equals(superName.getFullName())
	    && !Object.class.getName().equals(superName.getName()))
	    bc.setSuperclass(superName.getFullName());

	FieldElement[] fields = ce.getFields();
	String typeName = null;
	for (int i = 0; i < fields.length; i++) {
	    // Primitive field types use their source spelling, such as int; other types use their VM
	    // class name.
	    Type type = fields[i].getType();
	    
	    if (type.isPrimitive())
		typeName = type.getFullString();
	    else
		typeName = type.getVMClassName();
	    
	    BCField bfield = bc.declareField(((MemberElement)fields[i])
		.getName().getName(), typeName);

	    // Only the static, transient and final modifiers are copied onto the generated field.
	    int mod = ((MemberElement)fields[i]).getModifiers();
	    bfield.setStatic(Modifier.isStatic(mod));
	    bfield.setTransient(Modifier.isTransient(mod));
	    bfield.setFinal(Modifier.isFinal(mod));
	}
	
	byte[] bytes = bc.toByteArray();
	return defineClass(name, bytes, 0, bytes.length);
    }

    /**
     * Loads the name through String's class loader. When that throws, it returns null for empty
     * names, names not starting with '[', or names whose last '[' lies before the final two
     * characters. Otherwise it picks a primitive array class by the second-to-last character.
     */
    private Class checkSystemClass(String name) {
	try {
	    Class c = Strings.toClass(name, String.class.getClassLoader());
	    return c;
	} catch (RuntimeException re) {
	    if (name == null || "".equals(name))
		return null;
	    if (name.charAt(0) != '[')
		return null;
	    int index = name.lastIndexOf("[");
	    if (index < 0 || index < name.length() - 2)
		return null;
	    
	    switch (name.charAt(name.length() - 2)) {
		case 'C':
		    return char[].class;
		case 'B':
		    return byte[].class;
		case 'Z':
		    return boolean[].class;
		case 'S':
		    return short[].class;
		case 'I':
		    return int[].class;
		case 'L':
		    return long[].class;
		case 'F':
		    return float[].class;
		case 'D':
		    return double[].class;
		default:
		    return null;
	    }
	}
    }


    public static ClassResolver getResolver() {
	return new Resolver(); 
    }
    
    /**
     * Each resolver builds one multi class loader at construction: a new NbDynamicClassLoader
     * without a parent bytecode loader, this class's loader, and the constructing thread's context
     * loader.
     */
    private static class Resolver implements ClassResolver {
	
	private ClassLoader loader;

	Resolver() {
	    MultiClassLoader loader = new MultiClassLoader();
	    loader.addClassLoader(new NbDynamicClassLoader(false));
	    loader.addClassLoader(getClass().getClassLoader());
	    loader.addClassLoader(Thread.currentThread().getContextClassLoader());
	    this.loader = loader;
	}
	
	/**
	 * Both arguments are ignored; every call returns the same combined loader.
	 */
	public ClassLoader getClassLoader(Class c, ClassLoader loader) {
	    return this.loader;
	}
    }

}
