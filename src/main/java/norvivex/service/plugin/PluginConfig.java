/*
 * Loads a classpath resource of "fully.qualified.Class=true|false" lines into an ordered map at
 * construction. That map gives the plugin manager its plugin classes and their local allow flags.
 * Any unreadable or malformed line makes construction throw.
 */
package norvivex.service.plugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;
import norvivex.plugins.Plugin;

public class PluginConfig {
    private static final Logger LOGGER = LogManager.getLogger(PluginConfig.class.getName());

    /**
     * Insertion order is file order, which the manager uses to build and update plugins.
     */
    private final Map<Class<? extends Plugin>, Boolean> data = new LinkedHashMap<Class<? extends Plugin>, Boolean>();

    public PluginConfig() {
        load();
    }

    public Set<Class<? extends Plugin>> getAll() {
        return data.keySet();
    }

    public boolean isAllowed(Class<? extends Plugin> clazz) {
        // Classes not listed are disallowed.
        return data.containsKey(clazz) ? data.get(clazz) : false;
    }

    private void load() {
        BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(getConfigPath())));

        String line;
        try (in) {
            while ((line = in.readLine()) != null) {
                // Each line is parsed, so a blank or bad line fails the whole load.
                parseAndPutToConfig(line);
            }
        } catch (Exception e) {
            LOGGER.error(String.format("Can't read plugins config: '%s'.", ExceptionUtils.buildStackTrace(e)));
            throw new RuntimeException(String.format("Can't read plugins config: %s.", getConfigPath()));
        }
    }

    private void parseAndPutToConfig(String value) {
        try {
            // Anything other than "true", ignoring case, yields false. A line without '=' throws.
            // A repeated class keeps its first position but takes the later value.
            String[] parts = value.split("=");
            Class<? extends Plugin> clazz = (Class<? extends Plugin>) Class.forName(parts[0]);
            boolean enabled = Boolean.valueOf(parts[1]);

            data.put(clazz, enabled);
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    private String getConfigPath() {
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        return String.format("/config/plugins/plugins-%s.config", "WUNDERKIND-TR".toLowerCase(Locale.ROOT));
    }
}
