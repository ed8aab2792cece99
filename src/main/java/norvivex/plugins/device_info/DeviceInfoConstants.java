/*
 * Loads the plugin's localized strings once, from a bundle named after DeviceInfoPlugin's package,
 * in the global locale.
 */
package norvivex.plugins.device_info;

import java.util.ResourceBundle;

import norvivex.Globals;

public class DeviceInfoConstants {
	
	public static final ResourceBundle RESOURCE_BUNDLE = 
			ResourceBundle.getBundle(DeviceInfoPlugin.class.getPackage().getName() + ".DeviceInfoPlugin", Globals.getLocale());
}
