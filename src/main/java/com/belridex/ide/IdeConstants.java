package com.belridex.ide;

import java.awt.Color;

import serp.util.Localizer;

/**
 * Common constants and messages for IDEs.
 */
public class IdeConstants {

    /**
     * Labels are looked up once, when the class loads, so a later locale change does not alter
     * them.
     */
    private static final Localizer _loc = Localizer.forPackage(IdeConstants.class);

    /**
     * The platform-dependent line seperator.
     */
    public static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * The color to show valid fields, ideally displayed against a white
     * background.
     */
    public static Color VALID_COLOR = Color.green.darker().darker();

    /**
     * The color to show invalid fields, ideally displayed against a white
     * background.
     */
    public static Color INVALID_COLOR = Color.red.brighter();

    /**
     * The standard "OK" button label.
     */
    public static final String OK = _loc.get("constants-ok");

    /**
     * The standard "Cancel" button label.
     */
    public static final String CANCEL = _loc.get("constants-cancel");

    /**
     * The standard "Run" button label.
     */
    public static final String RUN = _loc.get("constants-run");

    /**
     * The standard "New" button label.
     */
    public static final String NEW = _loc.get("constants-new");

    /**
     * The standard "Close" button label.
     */
    public static final String CLOSE = _loc.get("constants-close");

    /**
     * The standard "Reset" button label.
     */
    public static final String RESET = _loc.get("constants-reset");

    /**
     * The standard "Next" button label.
     */
    public static final String NEXT = _loc.get("constants-next");

    /**
     * The standard "Prev" button label.
     */
    public static final String PREV = _loc.get("constants-prev");

    /**
     * The standard "Finish" button label.
     */
    public static final String FINISH = _loc.get("constants-finish");

    /**
     * The standard "Select" button label.
     */
    public static final String SELECT = _loc.get("constants-select");

    /**
     * The standard "Add" button label.
     */
    public static final String ADD = _loc.get("constants-add");

    /**
     * The standard "Insert" button label.
     */
    public static final String INSERT = _loc.get("constants-insert");

    /**
     * The standard "Remove" button label.
     */
    public static final String REMOVE = _loc.get("constants-remove");

    /**
     * The standard "Desc" label.
     */
    public static final String DESC = _loc.get("constants-desc");

    /**
     * The standard "Detail" label.
     */
    public static final String DETAIL = _loc.get("constants-detail");

    /**
     * The standard "Details" label.
     */
    public static final String DETAILS = _loc.get("constants-details");

    /**
     * The standard "File" label.
     */
    public static final String FILE = _loc.get("constants-file");

    /**
     * The standard "Save" label.
     */
    public static final String SAVE = _loc.get("constants-save");
}
