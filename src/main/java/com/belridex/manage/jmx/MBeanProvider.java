package com.belridex.manage.jmx;

/**
 * A plugin that supplies an MBean to register.
 */
public interface MBeanProvider {

    /**
     * The MBean to register.
     */
    public Object getMBean ();

    /**
     * The value of the "type" key of the MBean's name.
     */
    public String getMBeanType ();

    /**
     * The value of the "name" key of the MBean's name, or null for none.
     */
    public String getMBeanName ();
}
