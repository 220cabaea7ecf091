package com.belridex.ide.ui;

import com.belridex.ide.ui.swing.XComboBox;

/**
 * Combo box for choosing a boolean value.
 */
public class BooleanComboBox extends XComboBox {
   
        /**
         * Constructor.
         *
         * @param value the value to display
         */
        public BooleanComboBox (String value) {
            // Any string other than exactly "true", including null and "TRUE", selects false.
            this("true".equals(value));
        }

        /**
         * Constructor.
         *
         * @param value the value to display
         */
        public BooleanComboBox (boolean value) {
            super.addItem(Boolean.TRUE);
            super.addItem(Boolean.FALSE);
            
            setValue(value);
        }
        
        /**
         * Sets the value of this boolean combo box. 
         */
        public void setValue(boolean value)
        {
            if (value) {
                setSelectedItem(Boolean.TRUE);
            } else {
                setSelectedItem(Boolean.FALSE);
            }
        }
        
        /**
         * Gets the value of this boolean combo-box.
         */
        public boolean getValue()
        {
            // Throws if nothing is selected; both constructors always select a value, so that only
            // happens after outside changes.
            return ((Boolean)getSelectedItem()).booleanValue();
        }
    }
