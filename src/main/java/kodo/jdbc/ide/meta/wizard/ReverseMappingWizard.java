package kodo.jdbc.ide.meta.wizard;

import com.belridex.ide.ui.MultiPane;
import com.belridex.ide.ui.MultiPaneComponent;
import com.belridex.ide.ui.swing.XCheckBox;
import com.belridex.ide.ui.swing.XList;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTextField;
import com.belridex.ide.util.IdeUtils;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.identity.ByteIdentity;
import javax.jdo.identity.IntIdentity;
import javax.jdo.identity.LongIdentity;
import javax.jdo.identity.ShortIdentity;
import javax.jdo.identity.StringIdentity;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.ReverseMappingTool;
import kodo.jdbc.meta.XMLMappingInfoSerializer;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.SQLExceptions;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataSerializer;
import kodo.util.GeneralException;

import serp.util.Files;
import serp.util.Localizer;
import serp.util.Maps;
import serp.util.Strings;

/**
 * <p>Wizard that makes classes from tables of the database through the
 * {@link ReverseMappingTool}, and writes their Java source, metadata and
 * mapping data into a directory.</p>
 */
public class ReverseMappingWizard {

    private static final Localizer _loc = Localizer.forPackage
        (ReverseMappingWizard.class);

    private final JDBCConfiguration _conf;
    private File _dir;
    /**
     * Null until finish runs. A cancelled show leaves them as they were.
     */
    private Set _metaFiles = null;
    private Set _javaFiles = null;
    private SchemaGroup _filtered = null;

    public ReverseMappingWizard (JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * The directory the files are written to.
     */
    public void setDirectory (File dir) {
        _dir = dir;
    }

    /**
     * The metadata files written, or null if the wizard was cancelled.
     */
    public Set getMetaDataFiles () {
        return _metaFiles;
    }

    /**
     * The Java source files written, or null if the wizard was cancelled.
     */
    public Set getJavaFiles () {
        return _javaFiles;
    }

    /**
     * The chosen tables, or null if the wizard was cancelled.
     */
    public SchemaGroup getFilteredSchemaGroup () {
        return _filtered;
    }

    /**
     * Show the wizard over the tables of the database, and write the files
     * on finish.
     */
    public void show (Frame owner, String title) {
        SchemaGenerator gen = new SchemaGenerator (_conf);
        try {
            // Reads every schema of the database. An SQL failure is rethrown through the
            // configured dictionary.
            gen.generateSchemas ();
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore (se,
                _conf.getDBDictionaryInstance ());
        }
        SchemaGroup group = gen.getSchemaGroup ();
        List tables = new ArrayList ();
        Schema[] schemas = group.getSchemas ();
        for (int i = 0; i < schemas.length; i++)
            tables.addAll (Arrays.asList (schemas[i].getTables ()));

        JList list = new XList (tables.toArray ());
        // All tables start out selected.
        list.setSelectionInterval (0, tables.size () - 1);
        XTextField pkg = new XTextField ();
        XCheckBox dataStoreId = new XCheckBox ();
        MultiPaneComponent multi = new MultiPaneComponent (new MultiPane[] {
            new TablePane (list),
            new MultiPane.FormComponentPane (_loc.get ("reverse-options-title"),
                _loc.get ("reverse-options-desc"), new String[] {
                _loc.get ("reverse-package"), _loc.get ("reverse-datastore") },
                new JComponent[] { pkg, dataStoreId }),
        });
        multi.setMinimumSize (IdeUtils.getDim (_loc, "reversewizard-min"));
        multi.setMaximumSize (IdeUtils.getDim (_loc, "reversewizard-max"));
        Map values = multi.show (owner, title);
        // Both null and CANCEL mean the wizard was cancelled, and nothing is written.
        if (values == null || values == MultiPaneComponent.CANCEL)
            return;
        try {
            // The package name is trimmed. An empty name writes classes with no package line.
            finish (group, list.getSelectedValues (), pkg.getText ().trim (),
                dataStoreId.isSelected ());
        } catch (IOException ioe) {
            // show declares no checked exceptions, so write failures are wrapped.
            throw new GeneralException (ioe.toString (), ioe);
        }
    }

    /**
     * Reverse map the given tables of the group into classes of the given
     * package and write their files.
     */
    void finish (SchemaGroup group, Object[] tables, String pkg,
        boolean dataStoreId)
        throws IOException {
        // Tables are matched by full name, because the chosen tables belong to group while the
        // removal works on a clone.
        Set names = new HashSet ();
        for (int i = 0; i < tables.length; i++)
            names.add (((Table) tables[i]).getFullName ());
        // Filtering a clone leaves group as it was.
        _filtered = (SchemaGroup) group.clone ();
        Schema[] schemas = _filtered.getSchemas ();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tabs = schemas[i].getTables ();
            for (int j = 0; j < tabs.length; j++)
                if (!names.contains (tabs[j].getFullName ()))
                    schemas[i].removeTable (tabs[j]);
        }

        ReverseMappingTool tool = new ReverseMappingTool (_conf);
        tool.setPackageName (pkg);
        tool.setUseDataStoreIdentity (dataStoreId);
        ClassMapping[] mappings = tool.reverseMap ((SchemaGroup) _filtered.
            clone ());
        // Reset to empty sets, not null, even when no mapping results.
        _metaFiles = new HashSet ();
        _javaFiles = new HashSet ();
        if (mappings.length == 0)
            return;

        // Every class shares this one directory, one package.jdo and one package.mapping.
        File dir = Files.getPackageFile (_dir, pkg, true);
        File jdo = new File (dir, "package.jdo");
        JDOMetaDataSerializer metaSer = new JDOMetaDataSerializer (_conf);
        XMLMappingInfoSerializer mapSer = new XMLMappingInfoSerializer (_conf);
        for (int i = 0; i < mappings.length; i++) {
            ClassMetaData meta = mappings[i].getMetaData ();
            FieldMetaData[] pks = meta.getPrimaryKeyFields ();
            // Only single-field keys get an identity class. For a key type not listed in
            // getObjectIdClass, null is set.
            if (pks.length == 1)
                meta.setObjectIdClass (getObjectIdClass (pks[0].
                    getDeclaredType ()));
            // Set before the metadata is added to the serializer.
            meta.setSourceFile (jdo);
            metaSer.addMetaData (meta);
            mapSer.getRepository ().addMappingInfo (tool.getMappingInfo
                (mappings[i]));
            _javaFiles.add (writeJava (dir, pkg, meta));
        }
        // Written once, after all classes are added.
        metaSer.serialize (jdo, true, true);
        mapSer.serialize (new File (dir, "package.mapping"), true, true);
        // Only the metadata file is listed here; package.mapping is not.
        _metaFiles = Collections.singleton (jdo);
    }

    /**
     * The single field identity class for a primary key of the given type,
     * or null.
     */
    private static Class getObjectIdClass (Class type) {
        // Primitive and wrapper types map to the same identity class.
        if (type == long.class || type == Long.class)
            return LongIdentity.class;
        if (type == int.class || type == Integer.class)
            return IntIdentity.class;
        if (type == short.class || type == Short.class)
            return ShortIdentity.class;
        if (type == byte.class || type == Byte.class)
            return ByteIdentity.class;
        if (type == String.class)
            return StringIdentity.class;
        return null;
    }

    /**
     * Write the source of the class: its fields and a no-arg constructor.
     */
    private static File writeJava (File dir, String pkg, ClassMetaData meta)
        throws IOException {
        String name = Strings.getClassName (meta.getDescribedType ());
        File file = new File (dir, name + ".java");
        PrintWriter out = new PrintWriter (new OutputStreamWriter
            (new FileOutputStream (file), "UTF-8"));
        if (pkg.length () > 0) {
            out.println ("package " + pkg + ";");
            out.println ();
        }
        out.println ("public class " + name + " {");
        out.println ();
        FieldMetaData[] fields = meta.getDeclaredFields ();
        for (int i = 0; i < fields.length; i++)
            out.println ("    private " + fields[i].getDeclaredType ().
                getCanonicalName () + " " + fields[i].getName () + ";");
        out.println ();
        out.println ("    public " + name + " () {");
        out.println ("    }");
        out.println ("}");
        out.close ();
        // PrintWriter does not throw on write errors, so they are checked for here and reported
        // with the file name.
        if (out.checkError ())
            throw new IOException (file.toString ());
        return file;
    }

    /**
     * Pane to choose the tables; valid once a table is chosen.
     */
    private static class TablePane
        extends MultiPane.AbstractPane
        implements ListSelectionListener {

        private final JList _list;
        private final JComponent _panel;

        public TablePane (JList list) {
            super (_loc.get ("reverse-tables-title"),
                _loc.get ("reverse-tables-desc"));
            _list = list;
            // Validation follows every change of the selection.
            _list.addListSelectionListener (this);
            _panel = new XScrollPane (list);
        }

        public JComponent getComponent () {
            return _panel;
        }

        public void valueChanged (ListSelectionEvent ev) {
            fireValidationEvent (!_list.isSelectionEmpty (), this);
        }

        public void activate (Map args) {
            // valueChanged ignores its event, so null is acceptable.
            valueChanged (null);
        }

        public Map passivate () {
            return Maps.EMPTY_MAP;
        }
    }
}
