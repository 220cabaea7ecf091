package com.belridex.ide.visual;

/**
 * Placeholder that corresponds to the graphics being put up by the
 * GraphUI representing what the PathDrawerAdapter is seeing.
 */
public interface Drawing {}
