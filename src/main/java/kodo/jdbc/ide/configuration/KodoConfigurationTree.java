/*
 * Runs the editor as a standalone program against a new JDBC configuration, printing each property
 * change event and the non-default properties before and after the modal dialog.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.Configuration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import kodo.jdbc.conf.JDBCConfigurationImpl;

/**
 * A test class for viewing the configuration.
 */
public class KodoConfigurationTree
    extends ConfigurationTree
{
    public static void main(String[] args)
        throws Exception
    {
        Configuration conf = new JDBCConfigurationImpl(true);
        conf.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                System.out.println("property change: " + evt.getPropertyName()
                    + " old=" + evt.getOldValue()
                    + " new=" + evt.getNewValue());
            }
        });
        System.out.println("Pre-configuration:");
        conf.toProperties(false).store(System.out, "");
        // Blocks until the dialog closes, so the second listing reflects anything applied there.
        new KodoConfigurationTree().show(null, conf);
        System.out.println("Post-configuration:");
        conf.toProperties(false).store(System.out, "");
        // Ends the process explicitly once Swing has been started.
        System.exit(0);
    }
}
