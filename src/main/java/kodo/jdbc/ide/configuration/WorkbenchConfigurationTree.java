/*
 * Extends the configuration tree so the workbench class path is edited with a file picker instead
 * of the inherited editor. getEditor sends only the class path property to ClassPathValueEditor,
 * whose table opens a tree picker and replaces its rows with the chosen files. main is a small
 * driver that prints the configuration before and after showing the tree and logs each property
 * change in between.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.Configuration;
import com.belridex.conf.StringListValue;
import com.belridex.conf.Value;
import com.belridex.ide.ui.AddRemoveTable;
import com.belridex.ide.ui.PathPicker;
import com.belridex.ide.ui.TreePicker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;

import serp.util.Localizer;

public class WorkbenchConfigurationTree
    extends ConfigurationTree
{
    private final static Localizer _loc =
        Localizer.forPackage (WorkbenchConfigurationTree.class);

    protected ValueEditor getEditor(Configuration conf, Value val, 
        PropertyDescriptor desc, ClassLoader contextLoader, 
        boolean passToString) {
        // Only the class path key gets the custom editor; the cast holds because
        // WorkbenchConfiguration declares that key as a StringListValue. All other properties fall
        // through to the inherited editor.
        if (WorkbenchConfiguration.PROPERTY_CLASS_PATH.equals(val.getProperty())) {
            return new ClassPathValueEditor(conf, (StringListValue) val);
        }
        return super.getEditor(conf, val, desc, contextLoader, passToString);
    }

    public static void main(String args[])
        throws Exception {
        Configuration conf = new WorkbenchConfiguration();
        // Prints every property change with its old and new value, so edits made in the tree
        // appear on the console.
        conf.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                System.out.println("property change: " + evt.getPropertyName()
                    + " old=" + evt.getOldValue() + " new=" + evt.getNewValue());
            }
        });
        System.out.println("Pre-configuration:");
        conf.toProperties(false).store(System.out, "");
        
        new WorkbenchConfigurationTree().show(null, conf);
        System.out.println("Post-configuration:");
        conf.toProperties(false).store(System.out, "");
        // Exits explicitly because Swing threads started for the tree can keep the JVM alive after
        // main returns.
        System.exit(0);
    }

    static class ClassPathValueEditor
        extends StringListValueEditor {

        ClassPathValueEditor(Configuration conf, StringListValue val) {
            super(conf, val, new ClassPathTable(conf));
        }

        static class ClassPathTable
            extends AddRemoveTable {

            private final WorkbenchConfiguration wbconf;

            /**
             * Accepts any Configuration; when it is not a WorkbenchConfiguration, wbconf stays
             * null and addNewRow offers no working directory root.
             */
            ClassPathTable(Configuration conf) {
                if (conf instanceof WorkbenchConfiguration) {
                    wbconf = (WorkbenchConfiguration) conf;
                } else {
                    wbconf = null;
                }
            }
            /**
             * Picker roots are the file system roots, then the working directory when known, then
             * the user home.
             */
            public void addNewRow() {
                // be smart with our roots
                List rootList = new ArrayList();
		 rootList.addAll(Arrays.asList(new JFileChooser().
					       getFileSystemView().getRoots()));
                // don't require that the configuration have a non-null
                // workingDirectory
                if (wbconf != null && wbconf.getWorkingDirectory() != null)
                    rootList.add(wbconf.getWorkingDirectory());
                String userHome = System.getProperty("user.home");
                // The user home is added only if it is not already among the roots, unlike the
                // working directory, which is added without that check.
                if (userHome != null && 
                    !rootList.contains(new File(userHome)))
                    rootList.add(new File(userHome));
                PathPicker.PathPickerModel model =
                    new PathPicker.PathPickerModel((File[]) rootList.
                        toArray(new File[0]));
                // allow directories, jar and zip selections
                model.setAllowDirectories (true);
                model.addAllowedSuffix(".jar");
                model.addAllowedSuffix(".zip");
                PathPicker picker = new PathPicker (model);
                
                // add all currently set paths to the list of 
                // selected paths.
                picker.setSelectedPaths (getSingleColumnData());
                Object[] result = 
                    TreePicker.TreePickerDialog.newInstance(picker, this,
                        _loc.get("classpath-picker-title"),
                        _loc.get("classpath-picker-description")).
                    showPicker();
                // A null result leaves the table's rows as they were.
                if (result == null)
                    return; // cancelled

                // get the path of each result and put it in the list
                List fileNames = new ArrayList();
                for(int i = 0; i < result.length; i++) {
                    fileNames.add(((File) result[i]).getAbsolutePath());
                }
                // Replaces every row rather than appending: the current paths were preselected, so
                // the result is the whole new list. E.g. rows a.jar and b.jar, with b.jar
                // deselected and a lib directory picked, become the absolute paths of a.jar and
                // lib.
                setSingleColumnData((String[]) fileNames.toArray(new String[0]));
            }
        }
    }
}
