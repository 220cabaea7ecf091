package kodo.jdbc.integration.netbeans;

import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.openide.options.SystemOption;

import static org.junit.Assert.*;

/**
 * The settings node: the generated sub-settings get and set the
 * configuration's properties, and the settings are stored and restored.
 */
public class KodoSettingsTest {

    @Test
    public void testSettings () throws Exception {
        KodoSettings settings = KodoSettings.getDefault ();
        // Collects the name of each property change, in order.
        final List events = new ArrayList ();
        settings.addPropertyChangeListener (new PropertyChangeListener () {
            public void propertyChange (PropertyChangeEvent ev) {
                events.add (ev.getPropertyName ());
            }
        });

        // the host shows each sub-setting through its bean info
        SystemOption[] options = settings.getOptions ();
        PropertyDescriptor url = null;
        SystemOption general = null;
        // Searches every sub-setting's bean info for ConnectionURL; the last match wins.
        for (int i = 0; i < options.length; i++) {
            PropertyDescriptor[] pds = Introspector.getBeanInfo
                (options[i].getClass ()).getPropertyDescriptors ();
            for (int j = 0; j < pds.length; j++)
                if ("ConnectionURL".equals (pds[j].getName ())) {
                    url = pds[j];
                    general = options[i];
                }
        }
        assertEquals ("General", general.displayName ());
        // Setting through the bean's write method changes the shared JDBC configuration.
        url.getWriteMethod ().invoke (general, "jdbc:hsqldb:mem:nbsettings");
        assertEquals ("jdbc:hsqldb:mem:nbsettings",
            url.getReadMethod ().invoke (general));
        assertEquals ("jdbc:hsqldb:mem:nbsettings",
            KodoSettings.getJDBCConfiguration ().getConnectionURL ());
        // The change events are fired on the event thread, so the queue is emptied first.
        SwingUtilities.invokeAndWait (new Runnable () {
            public void run () {
            }
        });
        // The event is named by the full configuration key, not by the bean property.
        assertTrue (events.contains ("javax.jdo.option.ConnectionURL"));

        // stored and restored with the IDE's settings
        ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
        ObjectOutputStream out = new ObjectOutputStream (bytes);
        // Written before the change below, so reading it back restores the URL.
        settings.writeExternal (out);
        out.close ();
        // " null " is taken as no value, so the URL becomes null.
        url.getWriteMethod ().invoke (general, " null ");
        assertNull (KodoSettings.getJDBCConfiguration ().getConnectionURL ());
        settings.readExternal (new ObjectInputStream (new ByteArrayInputStream
            (bytes.toByteArray ())));
        assertEquals ("jdbc:hsqldb:mem:nbsettings",
            KodoSettings.getJDBCConfiguration ().getConnectionURL ());

        // an unknown log level is ignored
        settings.setLogLevel ("nonsense");
        // INFO remains, left by InputOutputLogImplTest or set as the default.
        assertEquals ("INFO", settings.getLogLevel ());
    }
}
