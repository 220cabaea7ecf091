package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.properties.PropertyPage;
import com.borland.primetime.properties.PropertyPageFactory;

import serp.util.Localizer;

/**
 * Makes the metadata page of a .jdo file.
 */
public class JDOFilePageFactory
    extends PropertyPageFactory {

    private static final Localizer _loc = Localizer.forPackage
        (JDOFilePageFactory.class);

    /**
     * The file whose metadata the page edits; fixed for the factory's life.
     */
    private final JDOFileNode _node;

    public JDOFilePageFactory (JDOFileNode node) {
        super (_loc.get ("jdo-prop-title"), _loc.get ("jdo-prop-tooltip"),
            KodoTools.KODO_CONFIGURE_JDO_ICON);
        _node = node;
    }

    public JDOFileNode getJDOFileNode () {
        return _node;
    }

    public PropertyPage createPropertyPage () {
        // A new page on each call; the page reaches the node through this factory.
        return new JDOFilePropertyPage (this);
    }
}
