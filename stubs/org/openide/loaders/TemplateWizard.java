// Stand-in of the NetBeans 3 Open API (host not served): the wizard making objects from templates.
package org.openide.loaders;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.openide.WizardDescriptor;

/**
 * Makes new objects from a template through the template's iterator. The
 * panels are gone through as a user pressing Next and Finish would.
 */
public class TemplateWizard extends WizardDescriptor {

    private static final Map _iterators = new WeakHashMap ();

    private DataFolder _target = null;

    public static synchronized void setIterator (DataObject template,
        Iterator it) {
        _iterators.put (template, it);
    }

    public static synchronized Iterator getIterator (DataObject template) {
        return (Iterator) _iterators.get (template);
    }

    public DataFolder getTargetFolder () {
        return _target;
    }

    /**
     * Run the wizard of the template into the target folder and return the
     * objects made.
     */
    public Set instantiate (DataObject template, DataFolder target)
        throws IOException {
        _target = target;
        Iterator it = getIterator (template);
        it.initialize (this);
        try {
            while (true) {
                WizardDescriptor.Panel panel = it.current ();
                panel.readSettings (this);
                panel.storeSettings (this);
                if (!it.hasNext ())
                    return it.instantiate (this);
                it.nextPanel ();
            }
        } finally {
            it.uninitialize (this);
        }
    }

    /**
     * The panels of a template and the making of its objects.
     */
    public interface Iterator extends WizardDescriptor.Iterator {

        Set instantiate (TemplateWizard wiz) throws IOException;

        void initialize (TemplateWizard wiz);

        void uninitialize (TemplateWizard wiz);
    }
}
