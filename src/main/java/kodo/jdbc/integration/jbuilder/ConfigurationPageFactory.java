package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.properties.PropertyPage;
import com.borland.primetime.properties.PropertyPageFactory;

import serp.util.Localizer;

/**
 * This factory is used to create the Kodo property page.
 *
 */
public class ConfigurationPageFactory
    extends PropertyPageFactory {
  static Class configurationPageFactoryClass;

    	private static final Localizer _loc = Localizer.forPackage(configurationPageFactoryClass == null
    			? (configurationPageFactoryClass =  classForName("kodo.jdbc.integration.jbuilder.ConfigurationPageFactory"))
    			: configurationPageFactoryClass);

  /**
   * Create a factory with the localized name of the property page.
   */
  public ConfigurationPageFactory() {
    // Title and tooltip are localized, with the version string as argument.
    super(_loc.get("config-factory-title","3.4.1"),
        _loc.get("config-factory-tooltip", "3.4.1"), KodoTools.
        KODO_CONFIGURE_GLOBAL_ICON);
  }

  /**
   * This method provides the PropertyPage to be using to modify property
   * values.
   * @return PropertyPage used to modify global property values
   */
  public PropertyPage createPropertyPage() {
    JBLog.debug(10,"ConfigurationPageFactory.createPropertyPage");
    // A new page per request; global state is shared through ConfigurationPage's static fields.
    return new ConfigurationPage();
  }
  

  static Class classForName(String name) {
	  try {
		  return Class.forName(name);
	  } catch (ClassNotFoundException cnfe) {
		  throw new NoClassDefFoundError(cnfe.getMessage());
	  }
  }
  
}
