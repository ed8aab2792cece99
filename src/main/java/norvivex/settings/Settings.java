/*
 * Maps integer setting keys, registered by subclasses, to names, defaults and optional validators.
 * Values are stored through an ISettingsProvider under a string key built from the subclass name,
 * the setting name and an argument. Reads fall back to the default when nothing valid is stored.
 * Writes are validated, skipped when the value already equals the effective one, and announced to
 * every registered observer.
 */
package norvivex.settings;

import java.util.HashMap;
import java.util.Map;

import norvivex.validation.Validator;

/**
 * Base class for settings. It automatically saves settings through its provider.
 * Returns the default setting value if the stored key does not exist or its value is invalid
 *
 */
public class Settings {
    
    /**
     * Used to save setting value in
     */
    private ISettingsProvider provider;
    
    /**
     * Setting keys
     */
    private Map<Integer, String> names = new HashMap<>();
    
    /**
     * Default values for specified keys
     */
    private Map<Integer, String> defaults = new HashMap<>();
    
    /**
     * Keys validators
     */
    private Map<Integer, Validator> validators = new HashMap<>();
    
    /**
     * Settings observers
     */
    private Map<Object, SettingsObserver> observers = new HashMap<>();
    
    public void setProvider(ISettingsProvider p) {
        provider = p;
    }
    
    public String getApplicationSetting(int key) {
        return getApplicationSetting(key, "");
    }
    
    public boolean putApplicationSetting(int key, String value) {
        return putApplicationSetting(key, "", value);
    }
    
    /**
     * Returns false without storing when validation fails, and an unregistered key throws. The
     * comparison uses the effective value, so putting the default for a key with nothing stored
     * writes nothing and notifies no one.
     */
    public boolean putApplicationSetting(int key, String argument, String value) {
        if (names.get(key) == null) {
            throw new IllegalArgumentException("Key does not exist");
        }
        
        if (!isValid(key, value)) {
            return false;
        }
        
        if (!getApplicationSetting(key, argument).equals(value)) {
            provider.putApplicationSetting(getStringKey(key, argument), value);
            notifyObservers(key);
        }
        
        return true;
    }
    
    public String getApplicationSetting(int key, String argument) {
        if (names.get(key) == null) {
            throw new IllegalArgumentException("Key does not exist");
        }

        // With no provider set, every read yields the default.
        String val = provider == null ? null : provider.getApplicationSetting(getStringKey(key, argument));
        
        // A stored value that fails validation is ignored in favor of the default, which may
        // itself be null if it was registered so.
        return val != null && isValid(key, val) ? val : defaults.get(key);
    }
    
    /**
     * A key without a validator accepts any value.
     */
    public boolean isValid(int key, String value) {
        Validator v = validators.get(key);
        
        if (v != null && !v.isValid(value)) {
            return false;
        }
        
        return true;
    }
    
    public void addSettingsObserver(SettingsObserver o) {
        // The observer is its own map key, so adding it twice keeps one entry.
        observers.put(o, o);
    }
    
    public void removeSettingsObserver(SettingsObserver o) {
        observers.remove(o);
    }
    
    /**
     * Re-registering a key replaces its name and default, but a null validator keeps any validator
     * registered earlier.
     */
    protected void registerSetting(int key, String name, String defaultValue, Validator v) {
        names.put(key, name);
        defaults.put(key, defaultValue);
        
        if (v != null) {
            validators.put(key, v);
        }
    }
    
    private String getStringKey(int key, String argument) {
        if (argument == null) {
            throw new NullPointerException();
        }
        
        // Example: setting name theme in subclass a.UiSettings with argument dark gives
        // a.UiSettingsthemedark; the empty argument used by the one-argument overloads adds
        // nothing.
        return getClass().getName().concat(names.get(key)).concat(argument);
    }
    
    private void notifyObservers(int key) {
        // Observers run synchronously after the provider write, in HashMap order, which is
        // unspecified.
        for (SettingsObserver o : observers.values()) {
            o.onSettingsChanged(this, key);
        }
    }
    
}
