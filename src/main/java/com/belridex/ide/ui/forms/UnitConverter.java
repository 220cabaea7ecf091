package com.belridex.ide.ui.forms;

import java.awt.Component;

/** 
 * Interface for converting physical and dialog units into pixels. 
 */
public interface UnitConverter 
{
    /** Convert inches to pixels */
    public int inchAsPixel (double inch, Component comp);

    /** Convert millimeters to pixels */
    public int millimeterAsPixel (double mm, Component comp);

    /** Convert centimeters to pixels */
    public int centimeterAsPixel (double mm, Component comp);

    /** Convert points to pixels */
    public int pointAsPixel (int point, Component comp);

    /** Convert horizontal dialog units to pixels */
    public int dialogUnitXAsPixel (int du, Component comp);

    /** Convert vertical dialog units to pixels */
    public int dialogUnitYAsPixel (int du, Component comp);
}
