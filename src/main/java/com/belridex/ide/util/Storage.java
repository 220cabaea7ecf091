/*
 * Persists string key-value pairs in one file and extends TypedProperties with list,
 * serialized-object and change-listener support. A change made through setProperty that alters a
 * value rewrites the whole file and then notifies the registered PropertyChangeListeners. List
 * values are kept as one string in which each token is followed by SEP. Object values are
 * Java-serialized and stored as Base16Encoder text. A static registry hands out one shared store
 * per class name, as a file under the directory given to initialize, which must be called once
 * before forClass; migrate copies stores from another directory into that registry.
 */
package com.belridex.ide.util;

import com.belridex.ide.IdeException;
import com.belridex.util.Base16Encoder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import serp.util.Strings;
import serp.util.TypedProperties;

/**
 * This class stores key-value pairs in a file; typically, for a single
 * class.
 */
public class Storage
    extends TypedProperties
{
    /**
     * Written after every token of a list value, so the list "a", "b" is stored as "a!@!b!@!".
     */
    public static final String SEP = "!@!";
    private static final String EXT = ".storage";
    /**
     * Set once by initialize; forName refuses to run while it is null.
     */
    private static File ROOT = null;

    public static synchronized void initialize(File root) {
        // A second call throws, so the root cannot change after stores have been created under it.
        if(ROOT != null) throw new IllegalStateException();
        if(!root.isDirectory()) throw new IllegalArgumentException(root.toString());
        // Made absolute so that later changes of the working directory do not move the store
        // files.
        ROOT = root.getAbsoluteFile();
    }

    public static synchronized boolean isInitialized() {
        return(ROOT != null);
    }

    private File _file;
    private String _header;
    /**
     * Notified in registration order; addChangeListener keeps out duplicates.
     */
    private List _listeners = new ArrayList();

    public Storage(File f, String header) {
        _file = f;
        _header = header;
        // Reads existing contents right away; a missing file leaves the store empty, and read
        // errors surface as IdeException.
        load();
    }

    /**
     * Returns true if the {@link #getArrayProperty} of the given key
     * contains the given token.
     */
    public synchronized boolean hasArrayProperty(String key, String token) {
        // Searches the raw stored string rather than the split tokens, so for a stored "abc!@!"
        // the token "b" also gives true.
        return(getProperty(key, "").indexOf(token) >= 0);
    }

    /**
     * Return the array of values for the given key.
     */
    public synchronized String[] getArrayProperty(String key) {
        String prop = getProperty(key);
        // A blank value yields an empty array rather than one empty token.
        if(prop == null || prop.trim().equals(""))
            return(new String[0]);
        else
            return(Strings.split(prop, SEP, 0));
    }

    /**
     * Add a value to the given key.
     */
    public synchronized void addArrayProperty(String key, String token) {
        String prop = getProperty(key);
        // Each token gets its own trailing SEP: adding "x" to "a!@!" gives "a!@!x!@!". An existing
        // equal token is not checked for, so it is appended again.
        String newProp = new StringBuffer().append(token).
            append(SEP).toString();
        if(prop != null && !"".equals(prop.trim()))
            newProp = new StringBuffer().append(prop).
                append(newProp).toString();
        // Goes through the overridden setProperty, so the file is saved and listeners fire.
        setProperty(key, newProp);
    }

    /**
     * Remove a value from the given key.
     */
    public synchronized void removeArrayProperty(String key, String token) {
        String prop = getProperty(key);
        if(token == null || prop == null || "".equals(prop.trim()))
            return;

        // Prefixing SEP lets the first token match on a boundary, and the match index in the
        // prefixed string equals the token's start in prop. For prop "a!@!b!@!" and token "b" the
        // index is 4, leaving "a!@!"; for token "a" the index is 0, leaving "b!@!". Only the first
        // occurrence is removed.
        int index = (SEP + prop).indexOf(SEP + token + SEP);
        StringBuffer buf = new StringBuffer();
        if(index >= 0) {
            buf.append(prop.substring(0, index));
            buf.append(prop.substring
                (index + SEP.length() + token.length()));
        } else
            buf.append(prop);
        // When the token was absent the unchanged value is written back, so setProperty sees no
        // change and neither saves nor fires.
        setProperty(key, buf.toString());
    }

    /**
     * Set the key's value.
     *
     * @return The old value.
     */
    public synchronized Object setProperty(String key, String value) {
        Object oldVal = super.setProperty(key, value);
        // Saves and notifies only on a real change, so setting the same value again causes no file
        // write or event.
        if((oldVal == null && value != null)
            || (oldVal != null && !oldVal.equals(value))) {
            // Saved before listeners run; if the save throws, the in-memory value has already
            // changed but no event is fired.
            save();
            fireChangeEvent(key, oldVal, value);
        }
        return(oldVal);
    }

    public String removeProperty(String key) {
        // Removal is expressed as setting null, so it saves and fires like any other change.
        return((String) setProperty(key, null));
    }

    /**
     * Set an object property. Object properties are decoded using
     * Java deserialization, and use {@link Base16Encoder} to store
     * binary data as strings.
     */
    public Object setObjectProperty(String key, Serializable val)
        throws IOException, ClassNotFoundException {
        // A null value clears the key and returns the decoded previous object.
        if(val == null)
            return(decode((String) setProperty(key, null)));

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(val);
        // The object stream is closed before toByteArray so its buffered data reaches the byte
        // array.
        oos.close();
        baos.close();
        byte[] bytes = baos.toByteArray();

        // The new value is stored first and the old one decoded afterwards, so a decoding failure
        // of the old value is thrown after the store has already changed.
        return(decode((String) setProperty(key, Base16Encoder.encode(bytes))));
    }

    /**
     * Returns an object property that was set with {@link #setObjectProperty}.
     */
    public Object getObjectProperty(String key)
        throws IOException, ClassNotFoundException {
        return(decode(getProperty(key)));
    }

    /**
     * Remove an object property, returning the old value.
     */
    public Object removeObjectProperty(String key)
        throws IOException, ClassNotFoundException {
        return(setObjectProperty(key, null));
    }

    private Object decode(String encodedBytes)
        throws IOException, ClassNotFoundException {
        // An absent or blank value decodes to null rather than failing.
        if(encodedBytes == null || encodedBytes.trim().length() == 0)
            return(null);

        ByteArrayInputStream bais =
            new ByteArrayInputStream(Base16Encoder.decode(encodedBytes));
        ObjectInputStream oin = new ObjectInputStream(bais);
        return(oin.readObject());
    }

    /**
     * Runs on the caller's thread; it is reached from setProperty while that method holds the
     * store's lock.
     */
    protected void fireChangeEvent(String property, Object oldVal,
        Object newVal) {
        PropertyChangeEvent pce =
            new PropertyChangeEvent(this, property, oldVal, newVal);
        Iterator i = _listeners.iterator();
        while(i.hasNext())
            ((PropertyChangeListener) i.next()).propertyChange(pce);
    }

    public synchronized void addChangeListener(PropertyChangeListener listener) {
        if(!_listeners.contains(listener))
            _listeners.add(listener);
    }

    public synchronized boolean removeChangeListener(PropertyChangeListener
        listener) {
        return(_listeners.remove(listener));
    }

    private void save() {
        try {
            if(_file.exists()) _file.delete();
            OutputStream os = new BufferedOutputStream
                (new FileOutputStream(_file));
            // Writes every property, with _header as the file's comment line.
            store(os, _header);
            os.flush();
            os.close();
        }
        catch(IOException ioe) {
            throw new IdeException(ioe);
        }
    }

    private void load() {
        // A store whose file does not exist yet simply starts empty.
        if(!_file.exists()) return;
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(_file));
            load(is);
            is.close();
        }
        catch(IOException ioe) {
            throw new IdeException(ioe);
        }
    }

    /************************************************
     * REGISTRY
     ************************************************/

    private static Map _storages = new HashMap();

    /**
     * Keyed by the fully qualified class name, so class com.x.Foo is stored in
     * ROOT/com.x.Foo.storage.
     */
    public static Storage forClass(Class c) {
        return(forName(c.getName()));
    }

    private static Storage forName(String name) {
        if(ROOT == null) throw new IllegalStateException("initialize");
        Storage storage = (Storage) _storages.get(name);
        // Cached, so all callers for one name share one instance, its listeners and its file.
        if(storage != null) return(storage);
        File f = new File(ROOT, new StringBuffer().append(name).
            append(EXT).toString());
        // The store's name doubles as the header written into its file.
        storage = new Storage(f, name);
        _storages.put(name, storage);
        return(storage);
    }

    /**
     * Migrate storage files from the old location.
     */
    public static void migrate(String oldDir) throws IOException {
        File old = new File(oldDir);
        if(!old.exists()) {
            System.out.println("no old");
            return;
        }
        // Only regular files ending in EXT are migrated.
        File[] files = old.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return(f.isFile() && f.getName().endsWith(EXT));
            }
        });
        for(int i = 0; i < files.length; i++) {
            System.out.println(new StringBuffer().
                append("Files:").append(files[i]).toString());
            // Opened with no header, since the old store is only read.
            Storage oldStorage = new Storage(files[i], null);
            // Strips EXT to recover the store name, e.g. "Foo.storage" becomes "Foo"; this goes
            // through forName, so initialize must have run.
            Storage newStorage = forName
                (files[i].getName().substring(0, files[i].getName().length()
                    - EXT.length()));
            Enumeration e = oldStorage.propertyNames();
            while(e.hasMoreElements()) {
                String prop = e.nextElement().toString();
                // Each copy goes through setProperty, so the new file is rewritten once for every
                // key whose value changes.
                newStorage.setProperty(prop, oldStorage.getProperty(prop));
            }
         }
    }
}
