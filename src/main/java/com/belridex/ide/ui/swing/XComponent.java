package com.belridex.ide.ui.swing;

import com.belridex.ide.util.AliasComponents;

/**
 *  This superclass should be used whenever extending most any Swing
 *  component.  The purpose of this class is to allow special functions
 *  like component aliasing to occur.
 */
public class XComponent extends AliasComponents.AliasComponent
{
}
