/*
 * Registers three optional settings, using each enum constant's name as the storage name and its
 * key as the id.
 */
package norvivex.service;

import norvivex.settings.Settings;
import norvivex.validation.PortNumberValidator;

public class OptionalSettings extends Settings {

    /**
     * Keys 0 to 2 are the ids passed to registerSetting.
     */
    public static enum SettingsKeys {
        STATIC_OPTIONAL_FTPORT(0), OPTIONAL_DEBUG_MODE(1), USE_ALIAS(2);

        private int key;

        public int getKey() {
            return key;
        }

        SettingsKeys(int key) {
            this.key = key;
        }
    }

    public OptionalSettings() {
        registerSetting(SettingsKeys.STATIC_OPTIONAL_FTPORT.getKey(), SettingsKeys.STATIC_OPTIONAL_FTPORT.name(), "8080", new PortNumberValidator());
        // This validator accepts every value, so debug mode and alias are stored unchecked. Only
        // the port (default "8080") is validated.
        registerSetting(SettingsKeys.OPTIONAL_DEBUG_MODE.getKey(), SettingsKeys.OPTIONAL_DEBUG_MODE.name(), "false", value -> true);
        registerSetting(SettingsKeys.USE_ALIAS.getKey(), SettingsKeys.USE_ALIAS.name(), "false", value -> true);
    }
}
