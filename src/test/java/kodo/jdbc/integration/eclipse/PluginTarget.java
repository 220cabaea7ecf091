package kodo.jdbc.integration.eclipse;

/**
 * Persistent class of the plug-in tests' project folder.
 */
public class PluginTarget {

    /**
     * Two fields of different types, a string and an int, for the plug-in to map.
     */
    private String name;
    private int count;
}
