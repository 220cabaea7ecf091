/*
 * Builds a type editor's mapping-info component from the sub-components that a subclass supplies
 * by overriding newComponents.
 */
package kodo.jdbc.ide.meta.map;

import com.belridex.ide.util.SLabel;

import java.util.Collection;
import java.util.LinkedList;

import kodo.jdbc.ide.meta.MappingInfoComponent;
import kodo.jdbc.ide.meta.MultipleComponent;
import kodo.jdbc.ide.meta.TypeEditorImpl;

import serp.util.Localizer;

/**
 * <p>Convenience class for {@link TypeEditor} implementations that are
 * made up of multiple sub-components.</p>
 *
 */
public class MultipleEditor
    extends TypeEditorImpl {

    public MultipleEditor(String type, Localizer loc, String infoKey) {
        super(type, SLabel.get(loc, infoKey));
    }

    /**
     * Throws IllegalStateException when there are no components, returns a single component
     * unwrapped, and wraps two or more in a MultipleComponent with this editor's mapping type.
     */
    public MappingInfoComponent newComponent() {
        Collection all = newComponents();
        if (all == null || all.size() == 0)
            throw new IllegalStateException("multiple=none");
        
        MappingInfoComponent[] components = (MappingInfoComponent[])
            all.toArray(new MappingInfoComponent[all.size()]);
        if (components.length == 1)
            return components[0];
        return new MultipleComponent(getMappingType(), components);
    }

    /**
     * Create new components.
     */
    protected Collection newComponents() {
        // Empty by default, so newComponent throws unless a subclass adds components.
        Collection all = new LinkedList();
        return all;
    }
}
