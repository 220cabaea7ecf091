package kodo.jdbc.integration.netbeans;

import org.apache.commons.lang.StringUtils;
import com.belridex.conf.BooleanValue;
import com.belridex.conf.Configuration;
import com.belridex.conf.IntValue;
import com.belridex.conf.Value;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.openide.options.SystemOption;

import serp.bytecode.BCClass;
import serp.bytecode.BCClassLoader;
import serp.bytecode.BCMethod;
import serp.bytecode.Code;
import serp.bytecode.Project;
import serp.util.Strings;

/**
 * Helper for {@link KodoSettings} that converts the list of supported
 * properties into a series of {@link SystemOption} subclasses and returns
 * them.
 *
 * The SystemOption is a funny class, in that its effective metadata comes
 * from its associated BeanInfo implementation. All subclasses should thus
 * extend {@link GenericSettings} and provide a corresponding BeanInfo
 * subclass. The PropertyDescriptors in the BeanInfo tell the IDE what
 * to display, and the SystemOption subclass stores the property values.
 * Here's the obsurity part: the BeanInfo class must be in the same package
 * as the SystemOption subclass, and must have the same class name with
 * 'BeanInfo' appended to the end.
 */
class SubSettingsHelper {
    
    private static final String EXPERT = "-expert";
    
    private Project _project = new Project();
    /**
     * Generated classes are defined through a loader whose parent is the one that loaded
     * GenericSettings, so they can resolve that superclass and its BeanInfo.
     */
    private BCClassLoader _loader = new BCClassLoader(_project,
        ((genericSettingsClass == null) ? (genericSettingsClass = classForName("kodo.jdbc.integration.netbeans.GenericSettings")) : genericSettingsClass).getClassLoader());
    
    /**
     * Generate the SystemOptions.
     */
    SystemOption[] generateOptions() {
        return generateOptions(false);
    }
    
    private SystemOption[] generateOptions(boolean debug) {
        // Debug mode uses a fresh default configuration, so classes can be generated without a
        // running IDE configuration.
        Configuration conf = (debug) ? new JDBCConfigurationImpl() : KodoSettings.getMutableConfiguration();
        Value[] values = conf.getValues();
        // The values and descriptors are read as parallel arrays: index i of one must describe
        // index i of the other, as buildInstance relies on.
        PropertyDescriptor[] pds = conf.getPropertyDescriptors();
        
        // get the beans that we're building
        Set settings = new TreeSet();
        for (int i = 0; i < pds.length; i++)
            settings.add (getKey(pds[i]));
        
        // build the beans
        Collection options = new LinkedList();
        for (Iterator i = settings.iterator(); i.hasNext();)
            options.add (buildInstance ((String) i.next(), values, pds));
        
        return (SystemOption[]) options.toArray(new SystemOption[options.size()]);
    }
    
    /**
     * Return the key to identify the setting to which a property
     * belongs. The key is the name of the property type, plus the string
     * '-expert' for properties that are marked as expert. This identifies
     * group of related properties; one SystemOption class will be
     * generated for each distinct key from the list of properties.
     */
    private String getKey(PropertyDescriptor pd) {
        String type = (String) pd.getValue("propertyType");
        // For example, an expert descriptor of type "Cache" yields "Cache-expert", which groups it
        // apart from the plain "Cache" properties.
        return (pd.isExpert()) ? type +  EXPERT : type;
    }
    
    /**
     * Build a single instance for the given settings.
     */
    private SystemOption buildInstance(String type, Value[] all, PropertyDescriptor[] pds) {
        // build SystemOption class and set superclass
        boolean expert = false;
        // The expert suffix is stripped so that type matches the raw propertyType of the
        // descriptors below. Expert groups get the class name suffix "Advanced" instead.
        if (type.endsWith(EXPERT)) {
            expert = true;
            type = type.substring(0, type.length() - EXPERT.length());
        }
        StringBuffer name = new StringBuffer();
        name.append(Strings.getPackageName((genericSettingsClass == null) ? (genericSettingsClass = classForName("kodo.jdbc.integration.netbeans.GenericSettings")) : genericSettingsClass));
        name.append('.').append(type);
        if (expert)
            name.append("Advanced");
        
        // Any remaining dash in the type is mapped away. For example, "Data-Cache" becomes
        // "DataZCache".
        String fullName = cleanClassName(name.toString());
        BCClass bc = _project.loadClass(fullName);
        bc.setSuperclass((genericSettingsClass == null) ? (genericSettingsClass = classForName("kodo.jdbc.integration.netbeans.GenericSettings")) : genericSettingsClass);
        
        // add constructor
        addConstructor(bc, type, expert);
        
        // add properties
        for (int i = 0; i < pds.length; i++) {
            // Only descriptors with both the same expert flag and the same type belong to this
            // class, so each property lands in exactly one generated class.
            if (expert != pds[i].isExpert())
                continue;
            if (!type.equals(pds[i].getValue("propertyType")))
                continue;
            addMethods(bc, all[i], pds[i]);
        }
        
        // create bean info
        buildBeanInfo(fullName, type, expert);
        
        // and return instance of new class
        try {
            // The bean class is initialized first so that its BeanInfo is defined by the same
            // loader and package, which the IDE needs in order to pair them by name.
            Class beanClass = Class.forName(fullName, true, _loader);
            Class.forName(fullName + "BeanInfo", true, _loader);
            // Any failure yields null rather than an exception, so callers may receive null
            // entries in the returned array.
            return (SystemOption) beanClass.newInstance();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Add a constructor that passes the type and expert flag to the
     * base class.
     */
    private void addConstructor(BCClass bc, String type, boolean expert) {
        BCMethod cons = bc.declareMethod("<init>", void.class, null);
        cons.makePublic();
        Code code = cons.getCode(true);
        // The constructor loads this, then the type string and the expert flag, and calls
        // GenericSettings(String, boolean) with them.
        code.aload().setLocal(0);
        code.constant().setValue(type);
        code.constant().setValue(expert);
        code.invokespecial().setMethod(GenericSettings.class,
            "<init>", void.class, new Class[]{String.class, boolean.class});
        code.vreturn();
        // Stack and local sizes must be computed after the instructions are emitted, or the class
        // fails verification.
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }
    
    /**
     * Add a pair of setters / getters for the given value.
     */
    private void addMethods(BCClass bc, Value value,
        PropertyDescriptor pd) {
        Class type = getType(value);
        String name;
        BCMethod method;
        Code code;
        
        // build getter that retrieves the property by its name using the
        // appropriate method
        name = "get" + StringUtils.capitalise(pd.getName());
        method = bc.declareMethod(name, type, null);
        method.makePublic();
        code = method.getCode(true);
        code.constant().setValue(value.getProperty());
        code.invokestatic().setMethod("get"
            + getModifier(value) + "Property",
            type, new Class[]{String.class});
        code.xreturn().setType(type);
        code.calculateMaxStack();
        code.calculateMaxLocals();
        
        // build setter that sets the property by its name using the
        // appropriate method
        name = "set" + StringUtils.capitalise(pd.getName());
        method = bc.declareMethod(name, void.class, new Class[]{ type });
        method.makePublic();
        code = method.getCode(true);
        code.constant().setValue(value.getProperty());
        // Int and boolean parameters both occupy an int slot in the JVM, so both are loaded with
        // iload. Strings need aload.
        if (int.class.equals(getType(value)))
            code.iload().setParam(0);
        else if (boolean.class.equals(getType(value)))
            code.iload().setParam(0);
        else
            code.aload().setParam(0);
        
        // The modifier must agree with getType, so that the String, Int or Boolean helper
        // signature matches the parameter just loaded.
        code.invokestatic().setMethod("set" + getModifier(value)
            + "Property", void.class, new Class[]{
            String.class, type });
        code.vreturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }
    
    private void buildBeanInfo(String beanClass, String type, boolean expert) {
        // The name must be the bean class name plus "BeanInfo", in the same package, for the IDE
        // to find the metadata.
        BCClass bc = _project.loadClass(beanClass + "BeanInfo", null);
        bc.setSuperclass((genericSettingsBeanInfoClass == null) ? (genericSettingsBeanInfoClass = classForName("kodo.jdbc.integration.netbeans.GenericSettingsBeanInfo")) : genericSettingsBeanInfoClass);
        
        // build constructor
        BCMethod cons = bc.declareMethod("<init>", void.class, null);
        cons.makePublic();
        Code code = cons.getCode(true);
        code.aload().setLocal(0);
        code.constant().setValue(type);
        // The same type and expert flag are passed on, so that the BeanInfo describes exactly the
        // properties its bean class received.
        code.constant().setValue(expert);
        code.invokespecial().setMethod(GenericSettingsBeanInfo.class,
            "<init>", void.class, new Class[]{String.class, boolean.class});
        code.vreturn();
        code.calculateMaxStack();
        code.calculateMaxLocals();
    }
    
    /**
     * Return the type for the given value.
     */
    private Class getType(Value value) {
        // Int values that have aliases are exposed as strings, so the user can pick an alias name
        // rather than a raw number.
        if (value instanceof IntValue) {
            // int values with aliases are exposed as strings
            if (value.getAliases().length > 0)
                return (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass;
            else
                return int.class;
        } else if (value instanceof BooleanValue)
            return boolean.class;
        else
            return (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass;
    }
    
    /**
     * Return the correct name for the property modifier for the given
     * value.
     */
    private String getModifier(Value value) {
        // This is derived from getType, so an aliased IntValue maps to "String", not "Int".
        Class type = getType(value);
        if (int.class.equals(type))
            return "Int";
        if (boolean.class.equals(type))
            return "Boolean";
        return "String";
    }
    
    private String cleanClassName(String name) {
        // replace the dashes, which aren't valid in class names
        return name.replace('-', 'Z');
    }
    
    /**
     * Utility to generate all the bean classes for a list of supported
     * properties and dump the resulting class files to disk.
     */
    public static void main(String[] args)
        throws Exception {
        SubSettingsHelper helper = new SubSettingsHelper();
        helper.generateOptions(true);
        
        BCClass[] classes = helper._project.getClasses();
        for (int i = 0; i < classes.length; i++)
            classes[i].write(new File(Strings.getClassName(classes[i].getName()) + ".class"));
    }
    
    /**
     * Helper to get Class for a string.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is converted to an Error, since the lazily cached class fields below
            // cannot declare checked exceptions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    static Class genericSettingsClass = null;
    static Class stringClass = null;
    static Class genericSettingsBeanInfoClass = null;
}
