package com.belridex.ide;

import com.belridex.conf.ConfigurationImpl;
import com.belridex.conf.FileValue;
import com.belridex.conf.StringValue;
import com.belridex.ide.util.Storage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Application configuration.
 */
public class IdeConfig
    extends ConfigurationImpl {

    private static final Localizer _loc = Localizer.forPackage
        (IdeConfig.class);

    private static final String PREFIX = "com.belridex.ide.";

    public static final String PROPERTY_LOOK_AND_FEEL
        = PREFIX + "LookAndFeel";

    public static class IdeConfigException extends IdeException {
        public IdeConfigException(String msg) {
            super(msg);
        }

        public IdeConfigException(Throwable t) {
            super(t);
        }

        public IdeConfigException(String msg, Throwable t) {
            super(msg, t);
        }
    }

    protected final FileValue storageDirectory
        = addFile(PREFIX + "StorageDirectory");

    protected final FileValue workingDirectory;

    protected final StringValue lookAndFeel;

    public IdeConfig() {
        super(false);

        // This starting value under user.dir is only provisional; validate replaces it with the
        // command-line value or a folder under user.home.
        storageDirectory.set(new File(System.getProperty("user.dir"),
            "belridex"));
        // The default is recorded as an absolute path so it does not shift if the process working
        // directory changes.
        storageDirectory.setDefault(storageDirectory.get().getAbsolutePath());

        workingDirectory = addFile(PREFIX + "WorkingDirectory");
        // The working directory default is copied from the storage default, not from user.dir.
        workingDirectory.setDefault(storageDirectory.getDefault());

        lookAndFeel = addString(PROPERTY_LOOK_AND_FEEL);
        lookAndFeel.setDefault(UIManager.getSystemLookAndFeelClassName());
        // validate falls back to the current value, so it starts at the default
        lookAndFeel.set(lookAndFeel.getDefault());

        UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
        List aliases = new ArrayList();
        // Each installed look and feel is listed twice, by display name and by class name, so
        // either can be given to setLookAndFeel.
        for (int i = 0; (info != null) && (i < info.length); i++) {
            aliases.add(info[i].getName());
            aliases.add(info[i].getClassName());
        }
        // The Windows look and feel is added as an alias even when it is not reported as
        // installed.
        if (!aliases.contains("com.sun.java.swing.plaf.windows."
            + "WindowsLookAndFeel")) {
            aliases.add("Windows");
            aliases.add("com.sun.java.swing.plaf.windows."
                + "WindowsLookAndFeel");
        }
        lookAndFeel.setAliases((String[]) aliases.toArray(new String[0]));
    }

    /**
     * Validate the configuration. This finishes local initialization,
     * loads persistent configuration information, and validates the settings.
     *
     * @throws IdeConfigException if validation fails.
     */
    public void validate(final Options opts)
        throws IdeConfigException {
        // always start by refreshing the storage directory; after this,
        // command-line arguments take precedence over the
        // initial settings
        setStorageDirectory(new File(opts.getProperty("storage", "s",
            System.getProperty("user.home") + "/belridex")));

        // refresh working directory, also
        setWorkingDirectory(new File(opts.getProperty("directory", "d",
            System.getProperty("user.dir"))));

        // validate the working directory
        File directory = getWorkingDirectory();
        if (directory != null && directory.exists()
            && !directory.isDirectory())
            throw new IdeConfigException(_loc.get("idedir-notdir",
                directory));

        // When the working directory does not exist, only the last path element is created, since
        // mkdir makes no parent directories.
        if (!directory.exists()) {
            try {
                directory.mkdir();
            } catch (SecurityException e) {
                throw new IdeConfigException(_loc.get("idedir-security",
                    directory), e);
            }
            // mkdir reports failure by returning false, so existence is checked again afterwards.
            if (!directory.exists())
                throw new IdeConfigException(_loc.get("idedir-failed",
                    directory));
        }

        // validate the storage directory and initialize storage
        File storageDir = getStorageDirectory();
        if (storageDir != null && storageDir.exists()
            && !storageDir.isDirectory())
            throw new IdeConfigException(_loc.get("storage-notdir",
                storageDir));

        // Migration runs only when the storage directory is being created for the first time; an
        // existing directory is just initialized.
        if (!storageDir.exists()) {
            try {
                storageDir.mkdir();
                Storage.initialize(storageDir);
                Storage.migrate(System.getProperty("user.dir"));
            } catch (Exception e) {
                throw new IdeConfigException
                    (_loc.get("storage-security", storageDir), e);
            }
            if (!storageDir.exists())
                throw new IdeConfigException
                    (_loc.get("storage-failed", storageDir));
        } else Storage.initialize(storageDir);

        // try to load the existing configuration info from the storage dir
        final File configFile = new File(storageDir,
            getProductName() + ".properties");
        // A missing or unreadable properties file is not fatal; startup goes on with the defaults
        // and command-line values.
        try {
            if (configFile.isFile())
                fromStream(new FileInputStream(configFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // directories given on the command line take precedence over the loaded ones
        if (opts.getProperty("storage", "s", null) != null)
            setStorageDirectory(storageDir);
        if (opts.getProperty("directory", "d", null) != null)
            setWorkingDirectory(directory);

        // save the configuration whenever a property changes
        addPropertyChangeListener(new PropertyChangeListener() {
            // Every property change rewrites the whole file, with defaults left out, so the file
            // always mirrors the current settings.
            public void propertyChange(PropertyChangeEvent evt) {
                try {
                    FileOutputStream out = new FileOutputStream(configFile);
                    try {
                        toProperties(false).store(out, "");
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // set the look and feel from command line
        setLookAndFeel(opts.getProperty("ui", "UI", getLookAndFeel()));
    }

    ////////////
    // Directory
    ////////////

    /**
     * Set the directory where persistent data is stored.
     */
    public void setStorageDirectory(File storageDirectory) {
        this.storageDirectory.set(storageDirectory);
    }

    public File getStorageDirectory() {
        return storageDirectory.get();
    }

    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory.set(workingDirectory);
    }

    /**
     * Return the working directory of the IDE.
     */
    public File getWorkingDirectory() {
        return workingDirectory.get();
    }

    /**
     * Same as {@link #getWorkingDirectory}.
     */
    public File getDirectory() {
        return getWorkingDirectory();
    }

    ////////////
    // Look and Feel
    ////////////

    /**
     * Set the GUI look &amp; feel of the IDE, by class name or alias.
     */
    public void setLookAndFeel(String lookAndFeel) {
        this.lookAndFeel.setString(lookAndFeel);
    }

    public String getLookAndFeel() {
        return lookAndFeel.get();
    }
}
