/*
 * Settings store for connection values. It registers five settings, each with an integer id, a
 * storage name, a default and an optional validator. Username and password have no validator.
 * Defaults come from getDefaultSettings, and any key missing from that map falls back to an empty
 * string.
 */
package norvivex.service;

import java.util.HashMap;
import java.util.Map;

import norvivex.settings.Settings;
import norvivex.validation.BooleanValidator;
import norvivex.validation.PortNumberValidator;
import norvivex.validation.TCPAddressValidator;

/**
 * settings store for connection related values
 */
public class ConnectionSettings extends Settings {

    /**
     * Ids 0 to 4 are the keys passed to registerSetting, one distinct id per setting.
     */
    public static int PORT = 0;
    public static int SERVER = 1;

    public static int USER_NAME = 2;
    public static int PASSWORD = 3;

    public static int AUTOLOGIN = 4;

    public ConnectionSettings() {

        Map<String, String> defaultSettings = getDefaultSettings();

        registerSetting(PORT, "port", defaultSettings.getOrDefault("port", ""), new PortNumberValidator());
        registerSetting(SERVER, "server", defaultSettings.getOrDefault("server", ""), new TCPAddressValidator());
        registerSetting(USER_NAME, "username", defaultSettings.getOrDefault("username", ""), null);
        registerSetting(PASSWORD, "password", defaultSettings.getOrDefault("password", ""), null);
        registerSetting(AUTOLOGIN, "autologin", defaultSettings.getOrDefault("autologin", ""), new BooleanValidator());

    }

    private Map<String, String> getDefaultSettings() {
        Map<String, String> result = new HashMap<String, String>();
        // The two literals differ, so the condition is false and the map stays empty. Every
        // getOrDefault in the constructor therefore yields an empty string.
        if ("EXAMPLE-TR".equals("EXAMPLE-TRPro")) {
            result.put("port", "65000");
            result.put("server", "127.0.0.1");
            result.put("username", "example");
            result.put("password", "demo");
            result.put("autologin", "false");
        }
        return result;
    }

}
