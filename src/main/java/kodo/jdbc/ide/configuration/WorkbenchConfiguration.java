/*
 * Holds the workbench's user settings as typed configuration values layered on IdeConfig. Each
 * setting pairs a public key constant with a protected value object created through the inherited
 * add methods. The constructor gives every value except the class path a string default and a
 * matching typed starting value. The get and set methods pass straight through to those value
 * objects, so code can reach a setting either through them or through its key.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.FileValue;
import com.belridex.conf.IntValue;
import com.belridex.conf.StringListValue;
import com.belridex.ide.IdeConfig;

import java.io.File;

public class WorkbenchConfiguration
    extends IdeConfig
{

    /**
     * Every key starts with this prefix, so PROPERTY_ANTI_ALIAS is "kodo.ide.AntiAlias".
     */
    private static final String PREFIX = "kodo.ide.";

    public static final String PROPERTY_ANTI_ALIAS = PREFIX + "AntiAlias";
    protected final BooleanValue antiAlias = addBoolean(PROPERTY_ANTI_ALIAS);
    public static final String PROPERTY_CLASS_PATH = PREFIX + "ClassPath";
    /**
     * The class path is the only value the constructor leaves without a default or starting value.
     */
    protected final StringListValue classPath = addStringList(PROPERTY_CLASS_PATH);
    public static final String PROPERTY_LINE_STYLE = PREFIX + "LineStyle";
    /**
     * Stored as a numeric code; the constructor attaches name aliases for the codes.
     */
    protected final IntValue lineStyle = addInt(PROPERTY_LINE_STYLE);
    public static final String PROPERTY_SHOW_REFERENCE_MAPPINGS =
        PREFIX + "ShowReferenceMappings";
    protected final BooleanValue showReferenceMappings =
        addBoolean(PROPERTY_SHOW_REFERENCE_MAPPINGS);
    public static final String PROPERTY_SHOW_COLUMN_MAPPINGS =
        PREFIX + "ShowColumnMappings";
    protected final BooleanValue showColumnMappings =
        addBoolean(PROPERTY_SHOW_COLUMN_MAPPINGS);
    public static final String PROPERTY_SHOW_PRIMARY_KEYS =
        PREFIX + "ShowPrimaryKeys";
    protected final BooleanValue showPrimaryKeys =
        addBoolean(PROPERTY_SHOW_PRIMARY_KEYS);
    public static final String PROPERTY_SHOW_PERSISTENT_RELATIONS =
        PREFIX + "ShowPersistentRelations";
    protected final BooleanValue showPersistentRelations =
        addBoolean(PROPERTY_SHOW_PERSISTENT_RELATIONS);
    public static final String PROPERTY_SHOW_SUPERCLASSES =
        PREFIX + "ShowSuperclasses";
    protected final BooleanValue showSuperclasses =
        addBoolean(PROPERTY_SHOW_SUPERCLASSES);
    public static final String PROPERTY_SHOW_SCHEMAS =
        PREFIX + "ShowSchemas";
    protected final BooleanValue showSchemas =
        addBoolean(PROPERTY_SHOW_SCHEMAS);
    public static final String PROPERTY_KODO_PROPERTIES =
        PREFIX + "KodoProperties";
    protected final FileValue kodoProperties =
        addFile(PROPERTY_KODO_PROPERTIES);

    public WorkbenchConfiguration() {
        super();

        // Each setting gets its default as a string and its current value in typed form, and each
        // pair below agrees, so a fresh configuration starts out at its defaults.
        antiAlias.setDefault("false");
        antiAlias.set(false);
        // line style names map to their numeric codes
        lineStyle.setAliases(new String[] {
            "line", String.valueOf(1),
            "spline", String.valueOf(2),
            "bezier", String.valueOf(3),
        });
        // The default is given by alias name while the current value uses the code; "bezier" is
        // aliased to 3, so both name the same style.
        lineStyle.setDefault("bezier");
        lineStyle.set(3);
        showReferenceMappings.setDefault("true");
        showReferenceMappings.set(true);
        showColumnMappings.setDefault("false");
        showColumnMappings.set(false);
        showPrimaryKeys.setDefault("false");
        showPrimaryKeys.set(false);
        showPersistentRelations.setDefault("false");
        showPersistentRelations.set(false);
        showSuperclasses.setDefault("true");
        showSuperclasses.set(true);
        showSchemas.setDefault("true");
        showSchemas.set(true);
        // The file is set first because the default is read back from it: with working directory
        // dir the default becomes the absolute path of dir/kodo.properties, and with a null
        // working directory java.io.File resolves the bare name against the JVM's current
        // directory.
        kodoProperties.set(new File(getWorkingDirectory(), "kodo.properties"));
        kodoProperties.setDefault(kodoProperties.get().getAbsolutePath());
    }

    /**
     * Overrides the product name that IdeConfig asks for; this configuration reports
     * "kodoworkbench".
     */
    protected String getProductName() {
        return "kodoworkbench";
    }

    public void setAntiAlias(boolean antiAlias) {
        this.antiAlias.set(antiAlias);
    }

    public boolean getAntiAlias() {
        return antiAlias.get();
    }

    public void setClassPath(String[] classPath) {
        this.classPath.set(classPath);
    }

    public String[] getClassPath() {
        return classPath.get();
    }

    public void setShowReferenceMappings(boolean showReferenceMappings) {
        this.showReferenceMappings.set(showReferenceMappings);
    }

    public boolean getShowReferenceMappings() {
        return showReferenceMappings.get();
    }

    public void setShowColumnMappings(boolean showColumnMappings) {
        this.showColumnMappings.set(showColumnMappings);
    }

    public boolean getShowColumnMappings() {
        return showColumnMappings.get();
    }

    public void setShowPrimaryKeys(boolean showPrimaryKeys) {
        this.showPrimaryKeys.set(showPrimaryKeys);
    }

    public boolean getShowPrimaryKeys() {
        return showPrimaryKeys.get();
    }

    public void setShowPersistentRelations(boolean showPersistentRelations) {
        this.showPersistentRelations.set(showPersistentRelations);
    }

    public boolean getShowPersistentRelations() {
        return showPersistentRelations.get();
    }

    public void setShowSuperclasses(boolean showSuperclasses) {
        this.showSuperclasses.set(showSuperclasses);
    }

    public boolean getShowSuperclasses() {
        return showSuperclasses.get();
    }

    public void setShowSchemas(boolean showSchemas) {
        this.showSchemas.set(showSchemas);
    }

    public boolean getShowSchemas() {
        return showSchemas.get();
    }

    /**
     * Takes the numeric code itself, e.g. 2 for the style aliased as "spline".
     */
    public void setLineStyle(int lineStyle) {
        this.lineStyle.set(lineStyle);
    }

    public int getLineStyle() {
        return lineStyle.get();
    }

    public void setKodoProperties(File kodoProperties) {
        this.kodoProperties.set(kodoProperties);
    }

    public File getKodoProperties() {
        return kodoProperties.get();
    }
}
