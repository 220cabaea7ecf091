/*
 * Builds read-only viewers that show code generated for persistent classes: the Java source, the
 * metadata XML, the mapping XML or the DDL. Each viewer is keyed by an id made of ID_PREFIX, one
 * TYPE_ constant and comma-separated class names, built by getEditorId and parsed back in the
 * ViewSourceEditor constructor, which picks the syntax lexer and label. Every notifyActivate
 * regenerates the text from the shared IdeMappingRepository, loading the classes through the
 * workbench class loader. getDDL builds a separate repository around the chosen classes' mapping
 * info and runs a MappingTool that writes an "add" schema script into a string.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.ui.SyntaxPane;
import com.belridex.ide.ui.swing.XPanel;
import com.belridex.ide.ui.swing.XScrollPane;
import com.belridex.ide.ui.swing.XTextPane;
import com.belridex.ide.util.syntax.SyntaxDocument;
import com.belridex.ide.util.syntax.java.JavaLexer;
import com.belridex.ide.util.syntax.sql.SQLLexer;
import com.belridex.ide.util.syntax.xml.XMLLexer;
import com.belridex.jdbc.SQLFormatter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.StyledDocument;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingInfoRepository;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.meta.XMLMappingInfoSerializer;
import kodo.jdbc.schema.DynamicSchemaFactory;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaTool;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataSerializer;
import kodo.runtime.KodoHelper;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Creates viewers for code generated from a mapping repository.
 *
 */
public class ViewCodeFactory
    implements EditorFactory
{
    /**
     * Supplies the localized editor labels and the DDL header line.
     */
    private static final Localizer _loc =
        Localizer.forPackage(ViewCodeFactory.class);

    public static final String FACTORY_ID = "VIEWCODE$";

    /**
     * Marks ids this factory owns; getEditor refuses any id that does not start with it.
     */
    static final String ID_PREFIX = "$CODE$";
    public static final String TYPE_JAVA_SOURCE = "$JAVA_SOURCE$";
    public static final String TYPE_METADATA_SOURCE = "$METADATA_SOURCE$";
    public static final String TYPE_MAPPING_SOURCE = "$MAPPING_SOURCE$";
    public static final String TYPE_DDL = "$DDL$";

    /**
     * Shared by every editor for the workbench, its class loader, metadata and mapping info.
     */
    private final IdeMappingRepository _repos;

    public ViewCodeFactory(IdeMappingRepository repos) {
        _repos = repos;
    }

    public String getId() {
        return FACTORY_ID;
    }

    public Editor getEditor(EditingPane pane, String id) {
        // A null id or one without ID_PREFIX gives null, meaning this factory makes no editor for
        // it.
        if (id == null || !id.startsWith(ID_PREFIX))
            return null;

        ViewSourceEditor editor = new ViewSourceEditor(id);
        return editor;
    }

    /**
     * Return an id for a source viewer.
     *
     * @param type one of the <code>TYPE_</code> constants for this class
     */
    public static String getEditorId(String type, ClassMetaData cmd) {
        return getEditorId(type, new ClassMetaData[]{ cmd });
    }
    
    public static String getEditorId(String type, ClassMetaData[] metas) {
        // Class names are joined with commas after the type, so TYPE_DDL with classes a.B and a.C
        // gives "$CODE$$DDL$a.B,a.C".
        StringBuffer types = new StringBuffer();
        for (int i = 0; i < metas.length; i++)
            types.append((types.length() > 0) ? "," : "")
                .append(metas[i].getDescribedType().getName());
        return ID_PREFIX + type + types.toString();
    }

    /**
     * Return the DDL for the tables that hold the given classes.
     */
    protected static String getDDL(MappingRepository oldRepos,
        Class[] classes)
        throws IOException, ClassNotFoundException, SQLException {
        // The repository's configuration must be a JDBCConfiguration or the cast fails.
        JDBCConfiguration conf =
            (JDBCConfiguration) oldRepos.getConfiguration();

        // A fresh info repository holds only the given classes' mapping info, so the script covers
        // just those classes.
        MappingInfoRepository mirepos = new MappingInfoRepository(conf);

        for (int i = 0; i < classes.length; i++)
            mirepos.addMappingInfo(oldRepos.getMappingInfoRepository().
                getMappingInfo(classes[i], false));

        StringWriter writer = new StringWriter();
        // One dynamic schema serves as the new repository's schema group and as the schema both
        // tools build into.
        DynamicSchemaFactory schema = new DynamicSchemaFactory();
        schema.setConfiguration(conf);

        MappingRepository repos = new MappingRepository(conf);
        repos.setMappingInfoRepository(mirepos);
        repos.setSchemaGroup(schema);

        MappingTool mappingTool = new MappingTool(conf);
        SchemaTool schemaTool = mappingTool.getSchemaTool();
        // The script writer and the schema writer set below share one StringWriter, so all output
        // collects in a single string.
        schemaTool.setScriptWriter(new PrintWriter(writer, true));
        // The schema tool gets a new empty SchemaGroup as its database schema group, while the
        // dynamic schema holds the tables being built.
        schemaTool.setDBSchemaGroup(new SchemaGroup());
        schemaTool.setSchemaGroup(schema);

        mappingTool.setRepository(repos);
        mappingTool.setSchemaGroup(schema);
        // Schema action "add", with foreign keys, primary keys and indexes turned on.
        mappingTool.setSchemaAction("add");
        mappingTool.setForeignKeys(true);
        mappingTool.setPrimaryKeys(true);
        mappingTool.setIndexes(true);
        mappingTool.setSchemaWriter(writer);

        // Every class is built into the schema before schemaTool.add() writes the script, so the
        // script sees all tables at once.
        for (int i = 0; i < classes.length; i++)
            mappingTool.buildSchema(classes[i]);
        schemaTool.add();

        return writer.toString();
    }

    /**
     * Takes fully qualified class names as arguments, loads them with Class.forName and prints
     * their DDL followed by a marker line.
     */
    public static void main(String[] args)
        throws Exception {
        MappingRepository repos = ((JDBCConfiguration) KodoHelper.
            getPersistenceManagerFactory().getConfiguration()).
            getMappingRepository();
        Class[] classes = new Class[args.length];
        for (int i = 0; i < args.length; i++)
            classes[i] = Class.forName(args[i]);
        String ddl = ViewCodeFactory.getDDL(repos, classes);

        System.out.println(ddl);
        System.out.println("### done");
    }

    /**
     * One read-only view per id; it uses the outer factory's repository.
     */
    public class ViewSourceEditor
        implements Editor {
        private final String _id;
        private final String _type;
        private final JPanel _panel;
        private final JTextPane _text;
        private final String _label;
        /**
         * Stays empty until parseClasses runs, which never happens for an unrecognized type.
         */
        private String[] _classNames = new String[0];

        public ViewSourceEditor(String id) {
            _id = id;
            _panel = new XPanel();
            _panel.setLayout(new BorderLayout());

            _text = new XTextPane();
            _text.setEditable(false);
            _text.setFont(new Font("Monospaced", Font.PLAIN, 11));
            // Recognized types replace the document below, which discards this text; for an
            // unrecognized type the raw id shows until the first activation clears it.
            _text.setText(id);
            _panel.add(new XScrollPane(_text), BorderLayout.CENTER);

            // After stripping, the id begins with the type constant, e.g. "$DDL$a.B,a.C".
            if (id.startsWith(ID_PREFIX))
                id = id.substring(ID_PREFIX.length());

            StyledDocument doc = (StyledDocument) _text.getDocument();
            String label;
            if (id.startsWith(TYPE_JAVA_SOURCE)) {
                label = parseClasses(id, TYPE_JAVA_SOURCE);
                _type = TYPE_JAVA_SOURCE;
                _label = _loc.get("viewcode-java", label);
                _text.setDocument(new SyntaxDocument(new JavaLexer()));
            }
            else if (id.startsWith(TYPE_METADATA_SOURCE)) {
                label = parseClasses(id, TYPE_METADATA_SOURCE);
                _type = TYPE_METADATA_SOURCE;
                _label = _loc.get("viewcode-metadata", label);
                _text.setDocument(new SyntaxDocument(new XMLLexer()));
            }
            else if (id.startsWith(TYPE_MAPPING_SOURCE)) {
                label = parseClasses(id, TYPE_MAPPING_SOURCE);
                _type = TYPE_MAPPING_SOURCE;
                _label = _loc.get("viewcode-mapping", label);
                _text.setDocument(new SyntaxDocument(new XMLLexer()));
            }
            else if (id.startsWith(TYPE_DDL)) {
                label = parseClasses(id, TYPE_DDL);
                _type = TYPE_DDL;
                _label = _loc.get("viewcode-ddl", label);
                _text.setDocument(new SyntaxDocument(new SQLLexer()));
            }
            else {
                // An unrecognized type keeps "???" and notifyActivate loads nothing for it.
                _type = "???";
                _label = "???";
            }
            // Tab stops are set after the document swap above so they apply to the document in
            // use.
            SyntaxPane.configureTabStops(_text, 4);
        }

        private String parseClasses(String id, String prefix) {
            // For "$DDL$a.B,a.C" this leaves "a.B,a.C", split into two names; the label is
            // Strings.getClassName of the first name plus "..." because there is more than one.
            id = id.substring(prefix.length());
            _classNames = Strings.split(id, ",", 10000);
            String label = Strings.getClassName(_classNames[0]);
            if (_classNames.length > 1)
                label = label + "...";
            return label;
        }

        private Class[] loadClasses()
            throws ClassNotFoundException {
            Class[] classes = new Class[_classNames.length];
            for (int i = 0; i < classes.length; i++)
                classes[i] = Class.forName(_classNames[i], true, _repos.
                    getWorkbench().getClassLoader());
            return classes;
        }

        public JComponent getComponent() {
            return _panel;
        }

        public EditorFactory getFactory() {
            return ViewCodeFactory.this;
        }

        public String getId() {
            return _id;
        }

        public Icon getIcon() {
            return null;
        }

        public String getLabel() {
            return _label;
        }

        /**
         * Regenerates the text on each activation; on any failure the workbench reports the
         * exception and val stays empty, so the view is cleared.
         */
        public void notifyActivate() {
            String val = "";
            try {
                if (_type.equals(TYPE_JAVA_SOURCE))
                    val = loadJavaSource();
                else if (_type.equals(TYPE_METADATA_SOURCE))
                    val = loadMetadataSource();
                else if (_type.equals(TYPE_MAPPING_SOURCE))
                    val = loadMappingSource();
                else if (_type.equals(TYPE_DDL))
                    val = loadDDLSource();
            }
            catch (Exception e) {
                _repos.getWorkbench().raiseError(e);
            }
            // Text and caret are reset only when the content changed, so reactivating an unchanged
            // view keeps the scroll position.
            if (!_text.getText().equals(val)) {
                _text.setText(val);
                _text.setCaretPosition(0);
            }
        }

        public void notifyClose() {
        }

        public void save() {
        }

        public ContextPane getContextPane() {
            return null;
        }

        /**
         * Only the first class is shown; "a.b.C$D" becomes the resource "a/b/C.java", and a
         * resource the class loader cannot find yields an empty string.
         */
        private String loadJavaSource()
            throws IOException {
            if (_classNames.length < 1)
                return "";
            String name = _classNames[0];
            name = name.replace('.', '/');
            // inner classes live in the source file of their outer class
            if (name.indexOf("$") != -1)
                name = name.substring(0, name.indexOf("$"));
            name = name + ".java";

            InputStream in = _repos.getWorkbench().getClassLoader().
                getResourceAsStream(name);
            if (in == null)
                return "";

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int n = 0;
            byte[] b = new byte[1024];
            while ((n = in.read(b)) != -1)
                bout.write(b, 0, n);

            // The bytes are decoded with the platform default charset.
            return new String(bout.toByteArray());
        }

        private String loadMetadataSource()
            throws IOException, ClassNotFoundException {
            JDOMetaDataSerializer ser =
                new JDOMetaDataSerializer(_repos.getWorkbench().
                getJDBCConfiguration());
            StringWriter writer = new StringWriter();

            Class[] classes = loadClasses();
            for (int i = 0; i < classes.length; i++)
                ser.addMetaData(_repos.getInnermostDelegate().
                    getMetaData(classes[i], classes[i].getClassLoader(), true));
            ser.serialize(writer, true);

            writer.close();
            return writer.toString();
        }

        private String loadMappingSource()
            throws IOException, ClassNotFoundException {
            // A separate info repository holds only these classes, so the serializer writes
            // mapping XML for them alone.
            MappingInfoRepository mirepos = new MappingInfoRepository(_repos.
                getWorkbench().getJDBCConfiguration());

            Class[] classes = loadClasses();
            for (int i = 0; i < classes.length; i++)
                mirepos.addMappingInfo(_repos.getMappingInfoRepository().
                    getMappingInfo(classes[i], false));

            StringWriter writer = new StringWriter();
            XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer(_repos.
                getWorkbench().getJDBCConfiguration());
            ser.setRepository(mirepos);
            ser.serialize(writer, true);
            return writer.toString();
        }

        private String loadDDLSource()
            throws IOException, ClassNotFoundException, SQLException {
            String lf = System.getProperty("line.separator");
            // Output begins with a localized "--" header and one "--" line per class name,
            // followed by the reformatted DDL.
            String sql = "-- " + _loc.get("sql-header") + lf;
            for (int i = 0; i < _classNames.length; i++)
                sql += "--   " + _classNames[i] + lf;

            sql += reformatSQL(loadDDLSQL());
            return sql;
        }

        private String loadDDLSQL()
            throws IOException, ClassNotFoundException, SQLException {
            return getDDL(_repos, loadClasses());
        }

        private String reformatSQL(String sql) {
            // Pretty-prints the DDL to 80-column lines, multi-line and double-spaced.
            final int columns = 80;
            SQLFormatter formatter = new SQLFormatter();
            formatter.setLineLength(columns);
            formatter.setMultiLine(true);
            formatter.setDoubleSpace(true);
            return formatter.prettyPrint(sql).toString();
        }
    }
}
