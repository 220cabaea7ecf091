package com.belridex.ide.ui.forms;

import java.awt.Container;
import java.util.List;

/**
 * Interface for calculating the needed size of components laid out by a 
 * {@link FormLayout}. 
 */
public interface Size 
{
    public int maximumSize (
	    Container parent, List components, 
	    FormLayout.Measure minSize, FormLayout.Measure prefSize, 
	    FormLayout.Measure maxSize );
}
