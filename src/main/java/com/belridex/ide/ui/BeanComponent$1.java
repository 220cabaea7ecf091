/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package com.belridex.ide.ui;

class BeanComponent$1 {}
