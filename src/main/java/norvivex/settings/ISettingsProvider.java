/*
 * Declares string key-value storage for application settings, which Settings reads and writes
 * through.
 */
package norvivex.settings;

/**
 * SettingsProvider interface
 *
 */
public interface ISettingsProvider {
    
    public String getApplicationSetting(String key);

    public void putApplicationSetting(String key, String value);
    
}
