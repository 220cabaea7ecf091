/*
 * Stores and loads the schema group as an XML file named by FILE inside the IDE storage directory,
 * and adds a save item to the schema menu that asks the workbench repository to save.
 * setConfiguration must run before readSchema or storeSchema, because both parse or serialize
 * through the JDBC configuration. When reading fails, the code first tries a copy in the JVM
 * working directory, which is then written into storage, and otherwise returns an empty
 * EventSchemaGroup. Storing an empty group backs up and deletes the file instead of writing it.
 */
package kodo.jdbc.ide.meta.repos;

import com.belridex.ide.IdeConfig;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.SMenu;
import com.belridex.log.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.meta.KodoWorkbench;
import kodo.jdbc.ide.schema.EventSchemaGroup;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.XMLSchemaParser;
import kodo.jdbc.schema.XMLSchemaSerializer;

import serp.util.Files;
import serp.util.Localizer;

/**
 * This factory saves the schema in the IDE storage directory, under
 * a file named ide.schema.
 */
public class IdeSchemaFactory
    implements SchemaFactory {

    private static final Localizer _loc =
        Localizer.forPackage(IdeSchemaFactory.class);

    /**
     * The localized label is also the key passed to menu.get when the save item is attached in the
     * constructor.
     */
    public static final String SCHEMA_MENU = _loc.get("ideschema-menu");

    public static final String FILE = "ide.schema";

    private final KodoWorkbench _ide;
    private JDBCConfiguration _conf;
    private IdeConfig _config;

    public IdeSchemaFactory(final KodoWorkbench ide) {
        _ide = ide;
        _config = ide.getConfig();

        SMenu menu = ide.getManager().getMenu();
        // The save action calls the workbench repository's saveSchema rather than storeSchema on
        // this object.
        menu.get(SCHEMA_MENU).addItem(IdeConstants.SAVE,
            new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                ide.getRepository().saveSchema();
            }
        });
    }

    /**
     * {@inheritDoc}
     *
     * @nojavadoc
     */
    public void setConfiguration(JDBCConfiguration conf) {
        _conf = conf;
    }

    /**
     * {@inheritDoc}
     *
     * @nojavadoc
     */
    public SchemaGroup readSchema() {
        // Any IOException, including a missing storage file, is logged as a warning rather than
        // thrown, so callers always get a group back.
        File file = new File(_config.getStorageDirectory(), FILE);
        Log log = _conf.getLog("kodo.jdbc.Schema");
        try {
            return readSchema(file);
        } catch (IOException ioe) {
            log.warn(_loc.get("ideschema-ioe", file, ioe.getMessage()));
            
            // try to migrate the schema from the working directory
            SchemaGroup group = migrateSchema(file);
            if (group != null)
                return group;
            
            return new EventSchemaGroup();
        }
    }

    /**
     * Read the schema.
     */
    private SchemaGroup readSchema(File file)
        throws IOException {
        XMLSchemaParser parser = new XMLSchemaParser(_conf);
        // Parsing into an EventSchemaGroup makes a group read from disk the same type as the empty
        // fallback returned on failure.
        parser.setSchemaGroup(new EventSchemaGroup());
        parser.parse(file);
        return parser.getSchemaGroup();
    }
    
    /**
     * Migrate the schema from the working directory into the IDE storage
     * directory.
     */
    private SchemaGroup migrateSchema(File target) {
        // This is reached only after the storage read has failed. A copy found here is stored into
        // the storage directory right away, so the next read finds it there, and any failure
        // returns null so the caller uses an empty group.
        File file = new File(System.getProperty("user.dir"), FILE);
        if (!file.exists())
            return null;
        
        try {
            SchemaGroup group = readSchema(file);
            storeSchema(group);
            return group;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @nojavadoc
     */
    public void storeSchema(SchemaGroup group) {
        File f = new File(_config.getStorageDirectory(), FILE);
        _conf.getLog("kodo.jdbc.Schema");

        // serialize the schemas to the storage file
        XMLSchemaSerializer ser = new XMLSchemaSerializer(_conf);

        // A group with no schemas is not serialized: the old file is backed up and deleted, so a
        // later readSchema falls back to migration or an empty group. Failures here and in
        // serialization are passed to raiseError and not thrown.
        if (group.getSchemas().length == 0) {
            try {
                Files.backup(f);
                f.delete();
                return;
            } catch (Exception ioe) {
                _ide.raiseError(_loc.get("ideschema-save"), ioe);
                return;
            }
        }
            
        ser.addTables(group);
        try {
            ser.serialize(f, false, true);
        } catch (IOException ioe) {
            _ide.raiseError(_loc.get("ideschema-save"), ioe);
        }
    }
}
