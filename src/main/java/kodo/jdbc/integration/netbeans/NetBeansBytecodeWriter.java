package kodo.jdbc.integration.netbeans;

import com.belridex.util.BytecodeWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

import org.netbeans.modules.java.JavaDataObject;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Node;
import org.openide.src.ClassElement;
import org.openide.src.Element;

import serp.bytecode.BCClass;
import serp.util.Strings;

/**
 * Allows output to an NB data object
 *
 */
public class NetBeansBytecodeWriter implements BytecodeWriter {

    public void write(BCClass type) throws IOException {
	// Null is returned when the type has no Java data object, which is reported as an IOException.
	FileObject fo = findFileObjectForType(type);
	if (fo == null)
	    throw new IOException("No file object found for " + type.getName());

	FileLock lock = fo.lock();
	OutputStream out = fo.getOutputStream(lock);
	// If writing fails, the stream is not closed and the lock is not released.
	type.write(out);
	out.close();
	if (lock != null && lock.isValid())
	    lock.releaseLock();
    }
    
    /**
     * Attempts to find the file object corresponding to the specified
     * bytecode.
     */
    private FileObject findFileObjectForType(BCClass c) {
	ClassElement ce = ClassElement.forName(c.getName());
	Node.Cookie cookie = ((Element)ce).getCookie(JavaDataObject.class);
	
	if (cookie == null)
	    return null;
	
	Collection compiled =
	    ((JavaDataObject)cookie).getCompiledClasses();
    
	// Looks for a compiled file whose name matches the unqualified class name.
	Iterator i = compiled.iterator();
	FileObject fo;
	while (i.hasNext()) {
	    fo = (FileObject)i.next();
	    // matching class name found, return it now
	    if (Strings.getClassName(c.getName()).equals(fo.getName()))
		return fo;
	}
	// The iterator above has already run, so this guard only matters for an empty collection.
	if (compiled == null || compiled.size() <= 0)
	    return null;
	
	// no exact match; fall back to the first compiled class
	return (FileObject) compiled.iterator().next();
    }
}
