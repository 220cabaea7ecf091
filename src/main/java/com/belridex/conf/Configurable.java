package com.belridex.conf;

/**
 * A plugin that is given the configuration it is created for.
 * {@link Configurations} calls {@link #setConfiguration}, then
 * {@link #startConfiguration}, sets the plugin's properties, and then calls
 * {@link #endConfiguration}.
 */
public interface Configurable
{
    public void setConfiguration (Configuration conf);

    public void startConfiguration ();

    /**
     * Called after the last property is set. If a setter throws first, this is never called.
     */
    public void endConfiguration ();
}
