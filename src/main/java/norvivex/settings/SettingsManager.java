package norvivex.settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

/**
 * Class that provides access to the application settings classes.
 * It ensures that only one instance of each settings class exists.
 * 
 */
public class SettingsManager {
    
    private ISettingsProvider provider = new JsonSettingsProvider();
    private Map<Class, Settings> settings = new HashMap<>();
    
    /**
     * Creates each settings class once, lazily, and hands it the shared JSON provider. It needs an
     * accessible no-argument constructor.
     */
    public <T extends Settings> T getSettings(Class<T> c) {
        if (!settings.containsKey(c)) {
            try {
                T s = c.newInstance();
                s.setProvider(provider);
                
                settings.put(c, s);
            } catch (InstantiationException | IllegalAccessException ex) {
                // On failure nothing is cached, so null is returned and creation is retried on the
                // next call.
                LogManager.getLogger(SettingsManager.class.getName()).error(ex);
                System.err.println(ex);
            }
        }
        
        return (T)settings.get(c);
    }
    
}
