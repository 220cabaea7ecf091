/*
 * Holds three fixed lists of type editors: class mapping strategies, version indicators and class
 * indicators. MappingInfoPanel passes each list to one of its three class-level editors. The
 * fields are public, static and not final, so every panel shares the same editor instances.
 */
package kodo.jdbc.integration;

import kodo.jdbc.ide.meta.NoneEditor;
import kodo.jdbc.ide.meta.StaticTEFactory;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.map.BaseClassEditor;
import kodo.jdbc.ide.meta.map.FlatClassEditor;
import kodo.jdbc.ide.meta.map.InClassNameIndEditor;
import kodo.jdbc.ide.meta.map.MetaDataValueIndEditor;
import kodo.jdbc.ide.meta.map.StateImageIndEditor;
import kodo.jdbc.ide.meta.map.VersionDateEditor;
import kodo.jdbc.ide.meta.map.VersionNumberEditor;
import kodo.jdbc.ide.meta.map.VerticalClassEditor;

public class SimpleClassTEFactories {
    public static StaticTEFactory CLASS = new StaticTEFactory(new TypeEditor[]{
	new BaseClassEditor(null, null),
	new VerticalClassEditor(null, null),
	new FlatClassEditor()}
	);

    /**
     * Ends with a NoneEditor, matching the "none" mapping type that MappingInfoPanel gives a class
     * info that has no version indicator.
     */
    public static StaticTEFactory VERSION = new StaticTEFactory(new TypeEditor[]{
	new VersionNumberEditor(null),
	new VersionDateEditor(null),
	new StateImageIndEditor(),
	new NoneEditor()}
	);

    public static StaticTEFactory INDICATOR = new StaticTEFactory(new TypeEditor[]{
	new InClassNameIndEditor(null),
	new MetaDataValueIndEditor(null),
	new NoneEditor()}
	);
}
